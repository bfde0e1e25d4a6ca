// Stand-in for the capture agent host's HTTP client.
package cattura.utils.io.network;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public interface HTTP {

	Either<String> get(String url);

	class Default implements HTTP {
		private final HttpClient _client = HttpClient.newHttpClient();

		@Override
		public Either<String> get(String url) {
			return ExceptionUtils.asEither(() -> {
				HttpResponse<String> response = _client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
						HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() >= 400) {
					throw new IOException("GET " + url + " answered " + response.statusCode());
				}
				return response.body();
			});
		}
	}
}
