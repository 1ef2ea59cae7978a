/*
 * Easing curves that map animation progress in [0, 1] to an output value, usable as
 * TimeInterpolators like those ChartAnimator gives to ObjectAnimator. LINEAR, BOUNCE_IN and
 * BOUNCE_OUT are public fields; the other curves are built inside static initializers. The elastic
 * and back curves return values below 0 or above 1 between the end points.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

import androidx.annotation.RequiresApi;

@RequiresApi(11)
public class EasingFunctions {

    // @formatter:off
    // do not reformat the math in this section, to not lose its meaning
    public static final EasingInterpolator LINEAR = new EasingInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // Identity curve: 0.3 in gives 0.3 out.
            return input;
        }
    };

    // the following curves are only instantiated, not stored
    static {
        // ease in quad
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return input * input;
            }
        };

        // ease out quad
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Mirror of the quadratic ease in: 0.5 gives -0.5 * -1.5 = 0.75, with slope 0 at
                // 1.
                return -input * (input - 2);
            }
        };

        // ease in out quad
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Doubling lets each half use a quadratic: 0.25 becomes 0.5 and yields 0.125,
                // while 0.75 becomes 1.5, shifts to 0.5 and yields 0.875.
                input *= 2;
                if (input < 1) return 0.5f * input * input;
                input -= 1;
                return -0.5f * ((input * (input - 2)) - 1);
            }
        };

        // ease in cubic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return (float) Math.pow(input, 3);
            }
        };

        // ease out cubic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Shifting by -1 makes the cube negative below 1: 0.5 gives -0.125 + 1 = 0.875.
                input = input - 1;
                return (float) Math.pow(input, 3) + 1;
            }
        };

        // ease in out cubic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                input *= 2;
                if (input < 1)
                    return 0.5f * (float) Math.pow(input, 3);

                // The second half shifts to [-1, 0]: 0.75 becomes -0.5 and yields 0.5 * (-0.125 +
                // 2) = 0.9375.
                input = input - 2;
                return 0.5f * ((float) Math.pow(input, 3) + 2);
            }
        };

        // ease in quart
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return (float) Math.pow(input, 4);
            }
        };

        // ease out quart
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                input = input - 1;
                // The fourth power of the shifted input is never negative, so it is subtracted
                // from 1: 0.5 gives 1 - 0.0625 = 0.9375.
                return -((float) Math.pow(input, 4) - 1);
            }
        };

        // ease in out quart
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                input *= 2;

                if (input < 1)
                    return 0.5f * (float) Math.pow(input, 4);

                input = input - 2;

                // 0.75 doubles to 1.5 and shifts to -0.5, giving -0.5 * (0.0625 - 2) = 0.96875.
                return -0.5f * ((float) Math.pow(input, 4) - 2);
            }
        };

        // ease in sine
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // cos(input * pi / 2) falls from 1 to 0 over the range, so 1 minus it rises from 0
                // to 1.
                return -(float) Math.cos(input * (Math.PI / 2)) + 1;
            }
        };

        // ease out sine
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return (float) Math.sin(input * (Math.PI / 2));
            }
        };

        // ease in out sine
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Half a cosine period: 0.5 gives cos(pi / 2) = 0, so the output is 0.5.
                return -0.5f * ((float) Math.cos(Math.PI * input) - 1);
            }
        };

        // ease in expo
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // 2^(10 * (0 - 1)) is about 0.001, not 0, so input 0 is returned as exactly 0; 0.5
                // gives 2^-5 = 0.03125.
                return (input != 0) ? (float) Math.pow(2, 10 * (input - 1)) : 0f;
            }
        };

        // ease out expo
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The formula gives 1 - 2^-10 at input 1, so 1 is returned exactly.
                return (input != 1) ? -(float) Math.pow(2, -10 * input) + 1 : 1f;
            }
        };

        // ease in out expo
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The ends are returned as they are, for the same reason; otherwise 0.25 gives 0.5
                // * 2^-5 = 0.015625 and 0.75 gives 0.5 * (2 - 2^-5) = 0.984375.
                if(input == 0 || input == 1) return input;

                input = input * 2;

                if(input < 1)
                    return 0.5f * (float) Math.pow(2, 10 * (input - 1));

                input = input - 1;

                return 0.5f * (-(float) Math.pow(2, -10 * input) + 2);
            }
        };

        // ease in circ
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Quarter circle: 0.5 gives 1 - sqrt(0.75), about 0.134; input outside [-1, 1]
                // makes sqrt return NaN.
                return -((float) Math.sqrt(1 - input * input) - 1);
            }
        };

        // ease out circ
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                input = input - 1;
                return (float) Math.sqrt(1 - input * input);
            }
        };

        // ease in out circ
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {

                // input * 2 * input * 2 evaluates left to right to (2 * input) squared; 0.25 gives
                // about 0.067, and on the other branch 0.75 shifts to -0.5 and gives about 0.933.
                if(input * 2 < 1)
                    return -0.5f * ((float) Math.sqrt(1 - input * 2 * input * 2) - 1);

                input = input * 2 - 2;

                return 0.5f * ((float) Math.sqrt(1 - input * input) + 1);
            }
        };
    }

    // for elastic only - this refers to the period
    private static final float ELASTIC_PERIOD = 0.3f;
    // meta coefficient
    private static final float M = 1f;

    static {
        // ease in elastic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {

                if (input == 0 || input == 1) return input;

                // asin(1) is pi / 2, so s is a quarter period, 0.075, and at input 1 the sine term
                // is sin(-pi / 2) = -1, making the formula reach 1.
                float s = ELASTIC_PERIOD / (2 * (float)Math.PI) * (float) Math.asin(1);

                input = ((input - M));

                // The amplitude 2^(10 * (input - 1)) grows toward the end: 0.9 gives -(0.5 *
                // sin(-7 * pi / 6)) = -0.25, below 0.
                return -((float) Math.pow(2, 10 * input) * (float) Math.sin((input - s) * (2 * (float)Math.PI) / ELASTIC_PERIOD));
            }
        };

        // ease out elastic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {

                if (input == 0 || input == 1) return input;

                float s = ELASTIC_PERIOD / (2 * (float)Math.PI) * (float) Math.asin(1);

                // Decaying oscillation around 1: 0.1 gives 0.5 * sin(pi / 6) + 1 = 1.25, past the
                // target.
                return (float) Math.pow(2, -10 * input) * (float) Math.sin((input - s) * (2 * (float)Math.PI) / ELASTIC_PERIOD) + 1;
            }
        };

        // ease in out elastic
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {

                if (input == 0) return 0;

                input = input * 2;

                if (input == 2) return 1;

                // uses a period of 0.3 * 1.5
                float s = (float) Math.asin(1) * 0.07161972f;

                if (input < 1) {
                    // input -= M inside pow runs before the sine term is evaluated, so the sine
                    // sees the shifted input; 2.2222223 is the reciprocal of the 0.45 period named
                    // above.
                    float output = -.5f * ((float) Math.pow(2, 10 * (input -= M)) * (float) Math.sin((input * M - s) * (2 * (float)Math.PI) * 2.2222223f));
                    return output;
                }

                // Both halves give 0.5 where they meet, at doubled input 1, since the sine term
                // there is sin(-pi / 2).
                float output = (float) Math.pow(2, -10 * (input -= M)) * (float) Math.sin((input * M - s) * (2 * (float)Math.PI) * 2.2222223f) * .5f + 1;
                return output;
            }
        };

        // ease in back
        new EasingInterpolator() {
            // for back only - how strong the anticipation is (the larger, the higher it
            // undershoots)
            private static final float S = 1.70158f;

            @Override
            public float getInterpolation(float input) {
                // Cubic that first dips below 0: 0.5 gives 0.25 * (1.35079 - 1.70158), about
                // -0.088.
                return input * input * ((S + 1) * input - S);
            }
        };

        // ease out back
        new EasingInterpolator() {
            // for back only - how strong the anticipation is (the larger, the higher it
            // undershoots)
            private static final float S = 1.70158f;

            @Override
            public float getInterpolation(float input) {
                input -= 1;
                // Shifted form ending above 1 before settling: 0.5 gives about 1.088.
                return (input * input *((S + 1) * input + S)) + 1;
            }
        };

        // ease in out back
        new EasingInterpolator() {
            // for back only - how strong the anticipation is (the larger, the higher it
            // undershoots)
            private static final float S = 1.70158f;

            @Override
            public float getInterpolation(float input) {

                // The doubling happens inside the condition, so both branches use the doubled
                // input; S * 1.525, about 2.595, sets the dip and overshoot.
                if ((input *= 2) < 1) return 0.5f * (input * input * (((S * 1.525f) + 1) * input - (S * 1.525f)));

                input -= 2f;
                return 0.5f * (input * input * (((S * 1.525f) + 1) * input + (S * 1.525f)) + 2);
            }
        };
    }

    @RequiresApi(11)
    public static final EasingInterpolator BOUNCE_IN = new EasingInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // Mirrors BOUNCE_OUT in time and value; BOUNCE_OUT is read only when this runs, so its
            // later declaration matters only if this is called during class initialization.
            return 1 - BOUNCE_OUT.getInterpolation(1 - input);
        }
    };

    @RequiresApi(11)
    public static final EasingInterpolator BOUNCE_OUT =  new EasingInterpolator() {
        @Override
        public float getInterpolation(float input) {

            // Four parabolas with 7.5625 = 2.75^2: the first reaches 1 at 1 / 2.75, each later one
            // dips to 0.75, 0.9375 or 0.984375 midway and returns to 1, and input 1 gives 0.984375
            // + 7.5625 * (0.125 / 2.75)^2 = 1.
            if (input < (1 / 2.75f))
                return 7.5625f * input * input;

            else if (input < (2 /2.75f))
                return 7.5625f * (input -= (1.5f / 2.75f)) * input + 0.75f;

            else if (input < (2.5f / 2.75f))
                return 7.5625f * (input -= (2.25f / 2.75f)) * input + 0.9375f;

            else
                return 7.5625f * (input -= (2.625f / 2.75f)) * input + 0.984375f;

        }
    };

    static {
        // bounce in out
        new EasingInterpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input < 0.5f)
                    return BOUNCE_IN.getInterpolation(input * 2) * .5f;

                // Each half squeezes a full bounce into half the time and half the range: 0.25
                // maps to BOUNCE_IN(0.5) * 0.5.
                return BOUNCE_OUT.getInterpolation(input * 2 - 1) * 0.5f + 0.5f;
            }
        };
    }

    // @formatter:on

    public interface EasingInterpolator extends TimeInterpolator {
        /**
         * Extending TimeInterpolator lets each curve go to ObjectAnimator.setInterpolator, as
         * ChartAnimator does.
         */
        @Override
        float getInterpolation(float input);
    }
}
