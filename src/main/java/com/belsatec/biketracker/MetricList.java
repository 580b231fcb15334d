/*
 * Holds a profile's spoken ride metrics as TripMetric entries and turns them into announcements. A
 * list is built empty, copied from another list, or read from a set of stored strings, where only
 * strings with the "Profile~" prefix count and the result is sorted. updateAlerts runs on each
 * report pass. For every metric whose shouldReport agrees, it picks the label or notes text and
 * fills it with that metric type's value from RideStats, TrackerService or the route announcer. It
 * then announces any non-empty text through TrackerService, and the metrics that spoke clear the
 * matching RideStats totals at the end of the pass.
 */
package com.belsatec.biketracker;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import app.base.core.util.Util;

@SuppressWarnings("WeakerAccess")
public class MetricList extends EntryList<TripMetric>
{
    public MetricList()
    {
        super();
    }


    public MetricList(MetricList source)
    {
        super();

        // Each entry goes through the TripMetric constructor that takes a metric, so the new list
        // holds new TripMetric objects rather than the source's.
        for (int scanner = 0; scanner < source.size(); scanner++)
        {
            TripMetric metric = new TripMetric(source.getMetric(scanner));

            items.add(metric);
        }
    }


    @Override
    public int size()
    {
        return items.size();
    }


    @SuppressWarnings("unused")
    public TripMetric addMetric(int metricType, String label, int limit, int stepSize, int order, int mode)
    {
        // Appended at the end without sorting, unlike the set constructor; the new metric is
        // returned so the caller can set it up further.
        TripMetric result = new TripMetric(metricType, label, limit, stepSize, order, mode);

        items.add(result);

        return result;
    }


    @SuppressWarnings("WeakerAccess")
    public MetricList(Set<String> blobs)
    {
        super();

        for (String blob : blobs)
        {
            // Strings without the prefix are skipped; the 8 characters of "Profile~" are cut off
            // before TripMetric parses the rest.
            if (blob.startsWith("Profile~"))
            {
                TripMetric metric = new TripMetric(blob.substring(8));
                items.add(metric);
            }
        }

        // A set has no fixed order, so the metrics are sorted by TripMetric's own ordering to give
        // a stable order of reports.
        Collections.sort(items);
    }


    public void resetMetrics()
    {
        for (int scanner = 0; scanner < items.size(); scanner++)
        {
            // Only each metric's own state is reset; the list keeps the same entries in the same
            // order.
            getMetric(scanner).reset();
        }
    }


    public TripMetric getMetric(int index)
    {
        // index runs from 0 to size() - 1; any other value throws from the list.
        return items.get(index);
    }


    public void updateAlerts(RideStats stats, int precision, boolean onLap, int tapPass, boolean testRun)
    {
        // With no running service, nothing is announced and no totals are cleared.
        if (TrackerService.getInstance() != null)
        {
            // On a lap, notes replace labels when stats.flashState is set. Otherwise the tap pass
            // decides: passes 0 and 2 use notes, passes 1 and 3 use labels.
            boolean applyNotes = stats.flashState;

            if (!onLap)
            {
                applyNotes = ((tapPass % 2) == 0);
            }

            // Flags for totals to clear after the loop, so every metric in one pass reads the same
            // values before any are zeroed.
            int resetAccuracy = 0, showZones = 0, showMax = 0, showAverage = 0;

            for (int scanner = 0; scanner < items.size(); scanner++)
            {
                if (getMetric(scanner).shouldReport(onLap, tapPass))
                {
                    TripMetric item = getMetric(scanner);
                    String label = item.label;

                    // Notes are used only when they are not empty, so a metric without notes falls
                    // back to its label.
                    if (applyNotes && item.notes.length() > 0)
                    {
                        label = item.notes;
                    }

                    String text = "";

                    // An empty label or notes text leaves text empty, so the metric stays silent.
                    if (label.length() != 0)
                    {
                        // Each bare % becomes the %0 placeholder while %% survives. For example,
                        // "At %, 100%%" becomes "At %0, 100%%", and Util.format then gives "At 5
                        // kilometers, 100%".
                        label = label.replace("%%", "```");
                        label = label.replace("%", "%0");
                        label = label.replace("```", "%%");

                        switch (item.metricType)
                        {
                            case 1: // Current time
                            {
                                Date now = new Date();

                                // The current time, written in the metric's own clock format.
                                text = Util.format(label, item.formatClock(now));
                                break;
                            }
                            case 2: // Elapsed time
                            {
                                text = Util.format(label, TripMetric.formatDuration(stats.getElapsedMillis(), item.stepSize));
                                break;
                            }
                            case 3: // Stopped time
                            {
                                long diff = 0;

                                // Before the ride starts the difference stays 0, which is under
                                // the threshold, so nothing is spoken.
                                if (stats.isStarted())
                                {
                                    diff = stats.getElapsedMillis() - stats.movingTime;
                                }

                                // Stopped time of 2.5 seconds or less is not spoken. For example,
                                // 60000 ms elapsed and 58000 ms moving leave 2000 ms, so the text
                                // stays empty.
                                if (diff > 2500)
                                {
                                    text = Util.format(label, TripMetric.formatDuration(diff, item.stepSize));
                                }
                                break;
                            }
                            case 5: // Moving time
                            {
                                long activeTime = 0;

                                if (stats.isStarted())
                                {
                                    // A ride not yet started reports zero moving time rather than
                                    // staying silent.
                                    activeTime = stats.movingTime;
                                }

                                text = Util.format(label, TripMetric.formatDuration(activeTime, item.stepSize));
                                break;
                            }
                            case 6: // Start time
                            {
                                long startTime = 0;

                                if (stats.isStarted())
                                {
                                    startTime = stats.startTime;
                                }

                                // A zero start time, whether the ride has not started or
                                // stats.startTime is 0, takes the else branch.
                                if (startTime > 0)
                                {
                                    Date timestamp = new Date(startTime);

                                    text = Util.format(label, item.formatClock(timestamp));
                                }
                                else
                                {
                                    // Without a start time the stopped time is reported instead.
                                    long diff = 0;

                                    if (stats.isStarted())
                                    {
                                        diff = stats.getElapsedMillis() - stats.movingTime;
                                    }

                                    if (diff > 2500)
                                    {
                                        text = Util.format(label, TripMetric.formatDuration(diff, item.stepSize));
                                    }
                                }
                                break;
                            }
                            case 4: // Distance
                            {
                                // A precision of zero or less speaks the rounded whole distance in
                                // words; otherwise formatDistance gets that precision.
                                if (precision <= 0)
                                {
                                    String distanceValue;
                                    int dist = stats.getRoundedDistance();
                                    String units = "kilometer";

                                    if (!stats.isMetric())
                                    {
                                        units = "mile";
                                    }

                                    // A distance of one unit is spoken in the singular. For any
                                    // other count, %1s adds an s, so 5 gives "5 kilometers" and 0
                                    // gives "0 kilometers".
                                    if (dist == 1)
                                    {
                                        distanceValue = Util.format("1 %0", units);
                                    }
                                    else
                                    {
                                        distanceValue = Util.format("%0 %1s", dist, units);
                                    }

                                    text = Util.format(label, distanceValue);
                                }
                                else
                                {
                                    text = Util.format(label, item.formatDistance(stats.getDistanceUnits(), precision, stats.isMetric()));
                                }
                                break;
                            }
                            case 7:
                            {
                                double accuracy = stats.getAverageAccuracy();
                                String accuracyText;

                                // An average accuracy of exactly 0 is spoken as "Not Yet Valid".
                                if (accuracy == 0)
                                {
                                    accuracyText = "Not Yet Valid";
                                }
                                else
                                {
                                    // One decimal, rounded half up, so 4.25 becomes "4.3". The
                                    // unit follows the measurement system, with feet when the
                                    // system is neither metric nor imperial.
                                    accuracyText = Util.formatDecimals("%0", 1, accuracy);

                                    if (stats.isMetric())
                                    {
                                        accuracyText = accuracyText + " meters";
                                    }
                                    else if (stats.isImperial())
                                    {
                                        accuracyText = accuracyText + " yards";
                                    }
                                    else
                                    {
                                        accuracyText = accuracyText + " feet";
                                    }
                                }

                                text = Util.format(label, accuracyText);
                                break;
                            }
                            case 8: // Counts per distance zone
                            {
                                StringBuilder output = new StringBuilder();

                                // Zones run from the metric's mode up to 3, so mode 2 covers only
                                // the third zone and the one above it.
                                for (int zoneScanner = item.mode; zoneScanner < 4; zoneScanner++)
                                {
                                    // Zones with a zero count are left out of the spoken text.
                                    int count = stats.getZoneCount(zoneScanner);

                                    if (count > 0)
                                    {
                                        // Zone phrases are joined with ". ". For example, metric
                                        // counts 1, 0, 3, 0 from mode 0 give "4 meters occurred
                                        // once. 6 meters occurred 3 times".
                                        if (output.length() > 0)
                                        {
                                            output.append(". ");
                                        }

                                        String zoneName;
                                        boolean metric = stats.isMetric(), imperial = stats.isImperial();

                                        switch (zoneScanner)
                                        {
                                            case 0:
                                                zoneName = metric ? "4 meters" : (imperial ? "4 yards" : "9 feet");
                                                break;
                                            case 1:
                                                zoneName = metric ? "5 meters" : (imperial ? "5 yards" : "12 feet");
                                                break;
                                            case 2:
                                                zoneName = metric ? "6 meters" : (imperial ? "6 yards" : "15 feet");
                                                break;
                                            default:
                                                zoneName = metric ? "greater than 6 meters" : (imperial ? "greater than 6 yards" : "greater than 15 feet");
                                                break;
                                        }

                                        output.append(zoneName);
                                        output.append(" occurred ");

                                        String quantity;

                                        switch (count)
                                        {
                                            case 1:
                                                quantity = "once";
                                                break;
                                            case 2:
                                                quantity = "twice";
                                                break;
                                            default:
                                                // Counts above two are spoken as digits, such as "3
                                                // times"; zero never reaches here.
                                                quantity = Util.format("%0 times", count);
                                        }

                                        output.append(quantity);
                                    }
                                }

                                String closeOutput = output.toString();

                                // When every counted zone is zero, nothing is spoken and the zones
                                // are not cleared.
                                if (closeOutput.length() > 0)
                                {
                                    text = Util.format(label, closeOutput);
                                }
                                break;
                            }
                            case 9:
                            {
                                // Cases 9 to 14 speak speeds through formatSpeed. Cases 9, 10 and
                                // 11 also mark maxSpeed or the average-speed totals for clearing
                                // after the loop.
                                text = Util.format(label, item.formatSpeed(stats.getMaxSpeedValue(), stats.isMetric()));
                                break;
                            }
                            case 10:
                            {
                                text = Util.format(label, item.formatSpeed(stats.getAvgSpeed(), stats.isMetric()));
                                break;
                            }
                            case 11:
                            {
                                text = Util.format(label, item.formatSpeed(stats.getAvgMovingSpeed(), stats.isMetric()));
                                break;
                            }
                            case 12:
                            {
                                text = Util.format(label, item.formatSpeed(stats.getOverallMaxSpeed(), stats.isMetric()));
                                break;
                            }
                            case 13:
                            {
                                text = Util.format(label, item.formatSpeed(stats.getOverallSpeed(), stats.isMetric()));
                                break;
                            }
                            case 14:
                            {
                                text = Util.format(label, item.formatSpeed(stats.getOverallMovingSpeed(), stats.isMetric()));
                                break;
                            }
                            // Cases 15 to 18 fall through to the next case when they have nothing to report.
                            case 15:
                            {
                                // The remaining route distance is spoken to one decimal, but only
                                // when the announcer exists and reports more than zero left.
                                if (TrackerService.getInstance().announcer != null)
                                {
                                    float remaining = (float) TrackerService.getInstance().announcer.getRemainingDistance();

                                    if (remaining > 0)
                                    {
                                        String distText = item.formatDistance(remaining, 1, stats.isMetric());

                                        text = Util.format(label, distText);
                                        break;
                                    }
                                }
                            }
                            case 16:
                            {
                                // Cases 16 and 18 estimate with false as the second argument,
                                // cases 17 and 19 with true; testRun is passed on unchanged.
                                long timeLeft = TripMetric.estimateTimeMillis(stats, false, testRun);

                                if (timeLeft > 0)
                                {
                                    String timeText = TripMetric.formatDuration(timeLeft, item.stepSize);

                                    text = Util.format(label, timeText);
                                    break;
                                }
                            }
                            case 17:
                            {
                                long timeLeft = TripMetric.estimateTimeMillis(stats, true, testRun);

                                if (timeLeft > 0)
                                {
                                    String timeText = TripMetric.formatDuration(timeLeft, item.stepSize);

                                    text = Util.format(label, timeText);
                                    break;
                                }
                            }
                            case 18:
                            {
                                long timeLeft = TripMetric.estimateTimeMillis(stats, false, testRun);

                                if (timeLeft > 0)
                                {
                                    Date current = new Date();
                                    // The finish time is now plus the estimate. For example, 90
                                    // minutes left at 10:00 gives 11:30 in the metric's clock
                                    // format.
                                    Date finish = new Date(current.getTime() + timeLeft);
                                    String finishTime = item.formatClock(finish);

                                    text = Util.format(label, finishTime);
                                    break;
                                }
                            }
                            case 19:
                            {
                                long timeLeft = TripMetric.estimateTimeMillis(stats, true, testRun);

                                if (timeLeft > 0)
                                {
                                    Date current = new Date();
                                    Date finish = new Date(current.getTime() + timeLeft);
                                    String finishTime = item.formatClock(finish);

                                    text = Util.format(label, finishTime);
                                }
                                // Case 19 ends the fall-through chain whether or not it spoke.
                                break;
                            }
                        } // End of switch statement.
                    }

                    if (text.length() > 0)
                    {
                        // Only non-empty text is announced, and only then is the metric's total
                        // marked for clearing.
                        TrackerService.getInstance().announce(text, 0);

                        if (getMetric(scanner).metricType == 7)
                        {
                            resetAccuracy = 1;
                        }

                        if (getMetric(scanner).metricType == 8)
                        {
                            showZones = 1;
                        }

                        if (getMetric(scanner).metricType == 9)
                        {
                            showMax = 1;
                        }

                        if (getMetric(scanner).metricType == 10)
                        {
                            showAverage = 1;
                        }

                        // Types 10 and 11 share one flag, because both clear the same three
                        // average-speed totals below.
                        if (getMetric(scanner).metricType == 11)
                        {
                            showAverage = 1;
                        }
                    }
                }
            }

            if (resetAccuracy != 0)
            {
                stats.resetAccuracySum();
            }

            if (showZones != 0)
            {
                stats.resetZones();
            }

            if (showMax != 0)
            {
                stats.maxSpeed = 0;
            }

            if (showAverage != 0)
            {
                stats.avgSpeedDistance = 0;
                stats.avgSpeedTime = 0;
                stats.avgMovingSpeedTime = 0;
            }
        }
    }
}
