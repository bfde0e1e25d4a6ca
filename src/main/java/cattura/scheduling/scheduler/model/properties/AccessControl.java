/*
 * Defines string constants naming a scheduler role and a schedule permission.
 */
package cattura.scheduling.scheduler.model.properties;

public class AccessControl {
	public final static String SCHEDULER_ROLE = "SCHEDULER",
							   SCHEDULE_PERMISSION = "schedule";
}
