/*
 * Declares nothing; ReminderServiceTest casts the provided value to AppDatabaseImpl to reach its
 * DAOs and queries.
 */
package unnamed;

public interface AppDatabase {
}
