// Stand-in for androidx.work.StartStopToken (AAR-only library; short name): identifies one run of work to stop.
package work;

public final class Message {
}
