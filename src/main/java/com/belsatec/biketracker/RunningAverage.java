package com.belsatec.biketracker;

/**
 * Mean of the most recent speeds in km/h, 0 before any sample.
 */
public class RunningAverage {
    // 10 samples: about the last 10 s at one fix a second, enough to smooth GPS jitter while
    // still following the rider's speed into a turn.
    private final double[] samples = new double[10];
    private int count = 0, next = 0;

    public void add(double speedKmh) {
        samples[next] = speedKmh;
        next = (next + 1) % samples.length;
        if (count < samples.length)
            count++;
    }

    public double average() {
        double sum = 0;
        for (int i = 0; i < count; i++)
            sum += samples[i];
        return count == 0 ? 0 : sum / count;
    }
}
