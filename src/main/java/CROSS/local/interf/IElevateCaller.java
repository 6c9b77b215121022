package CROSS.local.interf;

/** Told before and after an elevated task runs. */
public interface IElevateCaller {

    void startingElevatedTaskRunner();

    void afterElevatedStarter();
}
