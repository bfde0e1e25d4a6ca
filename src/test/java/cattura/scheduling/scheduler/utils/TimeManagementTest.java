/*
 * Runs four tasks at once; each repeatedly sets the hours and minutes of its own noon date to its
 * day offset (0 to 3), reads day, hours and minutes back, and fails on any mismatch caused by
 * another thread.
 */
package cattura.scheduling.scheduler.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/** The time helpers that group changes rest on give each caller its own answer, whatever thread it runs on. */
class TimeManagementTest {

	@Test
	void callsFromSeveralThreadsAtOnceKeepTheirOwnDates() throws Exception {
		// The test expects getDay on these four dates to give the day offset itself.
		LocalDate monday = LocalDate.of(2030, 1, 7);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Boolean>> results = new ArrayList<>();
			for (int day = 0; day < 4; day++) {
				int weekday = day;
				Date date = Date.from(monday.plusDays(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
				results.add(pool.submit(() -> {
					// 20000 rounds per task make it likely that the calls interleave with those of
					// the other threads.
					for (int i = 0; i < 20000; i++) {
						Date moved = TimeManagement.setMinutes(TimeManagement.setHours(date, weekday), weekday);
						if (TimeManagement.getDay(moved) != weekday || TimeManagement.getHours(moved) != weekday
								|| TimeManagement.getMinutes(moved) != weekday) {
							return false;
						}
					}
					return true;
				}));
			}
			for (Future<Boolean> result : results) {
				// get waits for each task and fails the test, wrapped in an ExecutionException, if
				// the task threw.
				assertTrue(result.get());
			}
		} finally {
			pool.shutdown();
		}
	}
}
