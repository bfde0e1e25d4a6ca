package cattura.scheduler.model.abstracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Options, and the invalid placeholder among them, are told apart by their label. */
class EventOptionTest {

	@Test
	void optionsAreEqualOnlyWithTheSameLabel() {
		assertEquals(new Event.Option("a"), new Event.Option("a"));
		assertNotEquals(new Event.Option("a"), new Event.Option("b"));
		// INVALID does not equal an option carrying an ordinary label such as "a".
		assertNotEquals(Event.Option.INVALID, new Event.Option("a"));
	}
}
