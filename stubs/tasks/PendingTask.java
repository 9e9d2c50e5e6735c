// Stand-in for java.lang.Runnable under the name tasks.PendingTask (PinKeyClickListener kind 1 only calls run()).
package tasks;

public interface PendingTask extends Runnable {
}
