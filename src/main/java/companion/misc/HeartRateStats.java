/*
 * Computes summary statistics from workout sample lists and writes them into a SportStats object
 * supplied by the caller. The fill methods each make one pass over their list for averages,
 * extremes or a peak. splitIntoZones also finds where heart-rate samples enter and leave the
 * fat-burn and aerobic levels. It inserts an extra sample at each such boundary through
 * interpolatePoint and sums the time between paired boundaries into minutes per zone, changing the
 * given list in place and returning it.
 */
package companion.misc;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HeartRateStats {

    /**
     * Min starts at Float.MAX_VALUE and max at 0, so an empty list leaves those values and gives a
     * NaN average from 0f/0, and a list of only negative paces leaves maxPace at 0.
     */
    public static void fillMinMaxAverage(List<PacePoint> samples, SportStats stats) {
        float sum = 0;
        float minPace = Float.MAX_VALUE;
        float maxPace = 0;
        for (PacePoint sample : samples) {
            float pace = sample.pace;
            sum += pace;
            if (pace < minPace) {
                minPace = pace;
            }
            if (pace > maxPace) {
                maxPace = pace;
            }
        }
        stats.averagePace = sum / samples.size();
        stats.minPace = minPace;
        stats.maxPace = maxPace;
    }

    /**
     * Rounds the mean to the nearest whole number; an empty list gives NaN, which Math.round turns
     * into 0.
     */
    public static void fillRoundedAverage(List<StrideFreqSample> samples, SportStats stats) {
        float sum = 0;
        for (StrideFreqSample sample : samples) {
            sum += sample.getStrideFreq();
        }
        stats.averageStrideFreq = Math.round(sum / samples.size());
    }

    /**
     * An empty list gives a NaN average.
     */
    public static void fillAverage(List<StrideSample> samples, SportStats stats) {
        float sum = 0;
        for (StrideSample sample : samples) {
            sum += sample.getStride();
        }
        stats.averageStride = sum / samples.size();
    }

    /**
     * The strict comparison keeps the first index among equal peaks; because peak starts at 0,
     * all-zero or negative speeds report index 0 and a peak of 0.
     */
    public static void fillPeak(List<SpeedSample> samples, SportStats stats) {
        float peak = 0;
        float sum = 0;
        int peakIndex = 0;
        int size = samples.size();
        for (int i = 0; i < size; i++) {
            SpeedSample sample = samples.get(i);
            sum += sample.speed;
            if (sample.speed > peak) {
                peak = sample.speed;
                peakIndex = i;
            }
        }
        stats.peakIndex = peakIndex;
        stats.peakSpeed = peak;
        stats.averageSpeed = sum / size;
    }

    /**
     * The list must accept add, since boundary samples are inserted into it in place. The returned
     * list is the same object, enlarged when two or more boundaries exist.
     */
    public static List<HeartRateSample> splitIntoZones(final List<HeartRateSample> original,
                                                final int age, SportStats stats) {
        // count the sum and the peak (independent of level filters).
        // split indices into different HeartRateZones.
        int maxHeartRate = 0;
        int sum = 0;
        int heartRatePeakIndex = 0;
        List<Integer> fatBurnIndices = new ArrayList<>();
        List<Integer> aerobicIndices = new ArrayList<>();
        boolean hasFatBurn = false;
        boolean hasAerobic = false;
        // N is fixed before any insertion, so the later index checks and the end-of-run index
        // refer to the original size.
        final int N = original.size();
        for(int i = 0 ; i < N ; ++i) {
            int heartRate = original.get(i).heartRate;
            HeartRateLevel level = original.get(i).level;
            sum += heartRate;
            if (heartRate > maxHeartRate) {
                heartRatePeakIndex = i;
                maxHeartRate = heartRate;
            }
            // Each zone list records, in order, the index of the first sample of a run inside the
            // zone and then the index of the first sample after it, so its entries alternate entry
            // and exit.
            if (hasFatBurn) {
                if (level != HeartRateLevel.FAT_BURN) {
                    fatBurnIndices.add(i);
                    hasFatBurn = false;
                }
            } else {
                if (level == HeartRateLevel.FAT_BURN) {
                    fatBurnIndices.add(i);
                    hasFatBurn = true;
                }
            }
            if (hasAerobic) {
                if (level != HeartRateLevel.AEROBIC) {
                    aerobicIndices.add(i);
                    hasAerobic = false;
                }
            } else {
                if (level == HeartRateLevel.AEROBIC) {
                    aerobicIndices.add(i);
                    hasAerobic = true;
                }
            }
        }
        // A run still open after the last sample is closed at the last original index.
        if ( hasFatBurn ) fatBurnIndices.add(N - 1);
        if ( hasAerobic ) aerobicIndices.add(N - 1);

        // update stats
        stats.heartRatePeakIndex = heartRatePeakIndex;
        stats.maxHeartRate = maxHeartRate;
        // Integer division truncates the average; an empty list throws ArithmeticException here.
        stats.averageHeartRate = sum / N;

        // The union of both zones' boundaries, deduplicated and sorted, gives the insertion
        // positions, so an index shared by both zones gets only one inserted point.
        Set<Integer> boundaries = new HashSet<>();
        boundaries.addAll(fatBurnIndices);
        boundaries.addAll(aerobicIndices);
        List<Integer> indices = new ArrayList<>(boundaries);
        Collections.sort(indices);
        // With fewer than two boundaries the list and the zone fields of stats are left as they
        // were; only the peak, maximum and average have been set.
        if ( indices.size() < 2)
            return original;

        // shift the peak index past the points inserted before it
        int offset = 0;
        int maxIndex = indices.size();
        while ( offset < maxIndex && stats.heartRatePeakIndex >= indices.get(offset) ) offset++;
        stats.heartRatePeakIndex += offset;

        // insert a boundary point into the list at each index
        for ( int i = maxIndex - 1 ; i >= 0 ; --i ) {
            int index = indices.get(i);
            // Index 0 has no left neighbour, so the first sample is duplicated instead of
            // interpolated.
            if ( index <= 0 ) {
                original.add(0, original.get(0));
            } else if ( index > N - 1 ) {
                original.add(N, original.get(N - 1));
            } else {
                original.add(index, interpolatePoint(original.get(index-1), original.get(index), age));
            }
        }

        int maxPariedBound;
        long duration;
        int bound1,bound2;

        // update new index after the insertions
        int[] tmpIndices;
        int knot1Size = fatBurnIndices.size();
        int knot2Size = aerobicIndices.size();
        // store the positions of the indices in the sorted list
        int size = knot1Size;
        // Remember where each zone boundary sits in the sorted list before the values there are
        // shifted.
        tmpIndices = new int[size];
        for ( int i = 0 ; i < size ; ++i ) {
            tmpIndices[i] = indices.indexOf(fatBurnIndices.get(i));
        }
        size = knot2Size;
        int[] tmpIndices2 = new int[size];
        for ( int i = 0 ; i < size ; ++i ) {
            tmpIndices2[i] = indices.indexOf(aerobicIndices.get(i));
        }

        // shift all original indices to new value
        size = indices.size();
        // The point for the i-th sorted boundary has i points inserted before it, so its position
        // becomes the old index plus i. Example: levels [other, FAT_BURN, FAT_BURN, other, other]
        // give boundaries [1,3], which become [1,4] after both insertions.
        for ( int i = 0 ; i < size ; ++i ) {
            indices.set(i, indices.get(i) + i);
        }

        // shift all FatBurnIndices and AerobicIndices
        size = knot1Size;
        for ( int i = 0 ; i < size ; ++i ) {
            fatBurnIndices.set(i, indices.get(tmpIndices[i]));
        }
        size = knot2Size;
        for ( int i = 0 ; i < size ; ++i ) {
            aerobicIndices.set(i, indices.get(tmpIndices2[i]));
        }

        // sum the durations between paired boundaries
        maxPariedBound = knot1Size - knot1Size % 2;
        duration = 0;
        for ( int i = 0 ; i < maxPariedBound ; i += 2 ) {
            bound2 = fatBurnIndices.get(i+1);
            bound1 = fatBurnIndices.get(i);
            duration += original.get(bound2).timeMillis - original.get(bound1).timeMillis;
        }
        stats.fatBurnMinutes = (int)(duration / 1000 / 60);
        maxPariedBound = knot2Size - knot2Size % 2;
        duration = 0;
        for ( int i = 0 ; i < maxPariedBound ; i += 2 ) {
            bound2 = aerobicIndices.get(i+1);
            bound1 = aerobicIndices.get(i);
            duration += original.get(bound2).timeMillis - original.get(bound1).timeMillis;
        }
        stats.aerobicMinutes = (int)(duration / 1000 / 60);
        // The stored index lists refer to positions in the returned, enlarged list.
        stats.fatBurnIndices = fatBurnIndices;
        stats.aerobicIndices = aerobicIndices;
        return original;
    }

    // take interpolated point that split the given line
    private static HeartRateSample interpolatePoint(final HeartRateSample left,
                                             final HeartRateSample right, final int age) {
        // Chooses the heart rate for the inserted sample: a zone start rate lying between the two
        // neighbours' rates, otherwise their integer average; the timestamp is the midpoint and
        // the level is recomputed for the chosen rate.
        final int leftHeartRate = left.heartRate;
        final int rightHeartRate = right.heartRate;

        // calculate boundary that between the given points
        int interpolateHeartRate = -1;
        final int[] stops = new int[]{HeartRateLevel.startHeartRateOf(HeartRateLevel.FAT_BURN, age),
                HeartRateLevel.startHeartRateOf(HeartRateLevel.AEROBIC, age),
                HeartRateLevel.startHeartRateOf(HeartRateLevel.ANAEROBIC, age)};
        for (int stop : stops) {
            // A positive product means both rates lie strictly on the same side of the stop; zero
            // or negative means the stop lies between them or equals one. When several stops
            // qualify the last one wins. Example: rates 110 and 130 with stop 120 give -10 * 10 =
            // -100, so 120 is chosen.
            if ((leftHeartRate - stop) * (rightHeartRate - stop) > 0) {
                continue;
            }
            interpolateHeartRate = stop;
        }

        // if not found
        if (interpolateHeartRate < 0) {
            // interpolate, not necessarily located exactly in middle
            interpolateHeartRate = (leftHeartRate + rightHeartRate) / 2;
        }

        // Midpoint of the two timestamps, truncated by long division.
        final long timeStamp = (left.timeMillis + right.timeMillis) / 2;
        final HeartRateLevel level = HeartRateLevel.levelOf(interpolateHeartRate, age);
        return new HeartRateSample(timeStamp, interpolateHeartRate, level);
    }
}
