// Stand-in for the capture agent host's Time utilities.
package cattura.utils.time;

import java.time.Duration;

public final class Time {

	private Time() {}

	public static void sleep(Duration duration) {
		try {
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
