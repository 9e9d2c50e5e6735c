// Stand-in for androidx.work.Configuration (AAR-only library; short name): the WorkManager settings a job converter keeps.
package work;

public final class Store {
}
