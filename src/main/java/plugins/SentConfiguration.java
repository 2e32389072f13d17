package plugins;

/** One configuration sent and not yet acknowledged. */
public final class SentConfiguration {
    public final int generationNumber;

    public SentConfiguration(int generationNumber) {
        this.generationNumber = generationNumber;
    }
}
