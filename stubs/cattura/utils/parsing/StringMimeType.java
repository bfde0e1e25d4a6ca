// Stand-in for the capture agent host's StringMimeType: text tagged with its MIME type.
package cattura.utils.parsing;

public final class StringMimeType {

	private final String _mimeType;
	private final String _text;

	private StringMimeType(String mimeType, String text) {
		_mimeType = mimeType;
		_text = text;
	}

	public static StringMimeType ofJSON(String text) {
		return new StringMimeType("application/json", text);
	}

	public String getMimeType() {
		return _mimeType;
	}

	public String getText() {
		return _text;
	}
}
