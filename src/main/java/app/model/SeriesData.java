/*
 * Bundles a list of time-stamped samples with a minimum and maximum supplied by the caller. The
 * bounds are stored, not computed from the samples, so keeping them consistent is the caller's
 * job.
 */
package app.model;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

public class SeriesData {

    public List<Sample> samples;
    public float minValue;
    public float maxValue;

    public SeriesData(float minValue, float maxValue, List<Sample> samples) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.samples = samples;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public static class Sample implements Cloneable {
        public Calendar time;
        public float value;

        public Sample() {
        }

        public void setTimeAndValue(Calendar time, float value) {
            this.time = time;
            this.value = value;
        }

        public Calendar getTime() {
            return time;
        }

        @NonNull
        @Override
        public Sample clone() {
            try {
                // Object.clone is shallow, so the copy shares the same Calendar instance as the
                // original.
                return (Sample) super.clone();
            } catch (CloneNotSupportedException exception) {
                exception.printStackTrace();
                // Because Sample implements Cloneable this branch is not reached in practice; it
                // would return an empty sample with a null time.
                return new Sample();
            }
        }

        public float getValue() {
            return value;
        }
    }

}
