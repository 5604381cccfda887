/*
 * Keeps running counts of requests, fills, shows and clicks, per source and per pair of position
 * and source. Both lists are written to AdCache after every change. A report copies the current
 * counts into a snapshot. When the server confirms it, clearReported subtracts the snapshot, so
 * counts added between building and confirming stay. Every public method is synchronized on the
 * one instance, so counts from the UI and the config threads never interleave.
 */
package com.obnorex.merge.manager;

import android.text.TextUtils;

import com.obnorex.merge.action.ReportRequest;
import com.obnorex.merge.adslot.PosLog;
import com.obnorex.merge.adslot.SourceStat;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.util.SdkInfo;

import java.util.ArrayList;

/**
 * Counts what the ads do, per source (adSid) and per position, and keeps the counts in AdCache
 * until the ad server has taken them.
 */
public final class AdOperateManager {
    /**
     * Made on first use, loading saved counts through SdkInfo's activity, which init sets before
     * its thread first asks for the instance.
     */
    private static AdOperateManager instance;

    /**
     * Live counts, one entry per adSid, made on the first count and dropped once a confirmed
     * report brings every count to zero or below.
     */
    private final ArrayList<SourceStat> sourceStats;
    /**
     * Live counts, one entry per pair of position and adSid.
     */
    private final ArrayList<PosLog> positionStats;
    // What the last report sent, taken off the counts when the server answers with code 200.
    private ArrayList<SourceStat> reportedSources = new ArrayList<>();
    private ArrayList<PosLog> reportedPositions = new ArrayList<>();

    private AdOperateManager() {
        ArrayList<SourceStat> sources = AdCache.loadSourceStats(SdkInfo.getActivity());
        ArrayList<PosLog> positions = AdCache.loadPositionStats(SdkInfo.getActivity());
        // A missing saved list starts empty, so neither list is ever null.
        sourceStats = sources != null ? sources : new ArrayList<SourceStat>();
        positionStats = positions != null ? positions : new ArrayList<PosLog>();
    }

    public static synchronized AdOperateManager getInstance() {
        if (instance == null) {
            instance = new AdOperateManager();
        }
        return instance;
    }

    /**
     * Each count finds or makes the entry for the adSid, adds one and saves at once.
     */
    public synchronized void countRequest(String adSid) {
        sourceStat(sourceStats, adSid, true).requestTimes++;
        save();
    }

    public synchronized void countFill(String adSid) {
        sourceStat(sourceStats, adSid, true).fillTimes++;
        save();
    }

    public synchronized void countShow(String positionName, String adSid) {
        sourceStat(sourceStats, adSid, true).showTimes++;
        // A show counts both for the source and for the pair, and the same holds for a click.
        posLog(positionStats, positionName, adSid, true).showTimes++;
        save();
    }

    public synchronized void countClick(String positionName, String adSid) {
        sourceStat(sourceStats, adSid, true).clickTimes++;
        posLog(positionStats, positionName, adSid, true).clickTimes++;
        save();
    }

    /**
     * A report of the counts so far, or null when there is nothing to report. What it holds is
     * remembered until clearReported.
     */
    public synchronized ReportRequest buildReport() {
        // With nothing counted, no report is made and the previous snapshot stays.
        if (sourceStats.isEmpty() && positionStats.isEmpty()) {
            return null;
        }
        // New lists replace the snapshot, so a report built again before confirmation replaces
        // what clearReported will subtract instead of adding to it. The copies are separate
        // objects, so later counts do not change them.
        reportedSources = new ArrayList<>();
        for (SourceStat stat : sourceStats) {
            // sourceStats holds one entry per adSid, so each lookup here creates a fresh copy.
            SourceStat copy = sourceStat(reportedSources, stat.sourceName, true);
            copy.requestTimes = stat.requestTimes;
            copy.fillTimes = stat.fillTimes;
            copy.showTimes = stat.showTimes;
            copy.clickTimes = stat.clickTimes;
        }
        reportedPositions = new ArrayList<>();
        for (PosLog log : positionStats) {
            PosLog copy = posLog(reportedPositions, log.positionName, log.sourceName, true);
            copy.showTimes = log.showTimes;
            copy.clickTimes = log.clickTimes;
        }
        // The request carries the snapshot lists themselves, as unitLogs and posLogs.
        ReportRequest request = new ReportRequest();
        request.unitLogs = reportedSources;
        request.posLogs = reportedPositions;
        return request;
    }

    /**
     * Takes what the last report sent off the counts; what was counted since stays.
     */
    public synchronized void clearReported() {
        for (SourceStat sent : reportedSources) {
            // For example, 5 shows reported and 2 more counted since leaves 7 - 5 = 2; an entry
            // already gone is skipped.
            SourceStat stat = sourceStat(sourceStats, sent.sourceName, false);
            if (stat != null) {
                stat.requestTimes -= sent.requestTimes;
                stat.fillTimes -= sent.fillTimes;
                stat.showTimes -= sent.showTimes;
                stat.clickTimes -= sent.clickTimes;
                if (stat.requestTimes <= 0 && stat.fillTimes <= 0 && stat.showTimes <= 0 && stat.clickTimes <= 0) {
                    // The loop runs over reportedSources, so removing from sourceStats here does
                    // not disturb it.
                    sourceStats.remove(stat);
                }
            }
        }
        for (PosLog sent : reportedPositions) {
            PosLog log = posLog(positionStats, sent.positionName, sent.sourceName, false);
            if (log != null) {
                log.showTimes -= sent.showTimes;
                log.clickTimes -= sent.clickTimes;
                if (log.showTimes <= 0 && log.clickTimes <= 0) {
                    positionStats.remove(log);
                }
            }
        }
        // Emptying the snapshot makes a repeated confirmation subtract nothing.
        reportedSources = new ArrayList<>();
        reportedPositions = new ArrayList<>();
        // Saving now makes the stored counts equal what is still unreported.
        save();
    }

    private void save() {
        AdCache.saveSourceStats(SdkInfo.getActivity(), sourceStats);
        AdCache.savePositionStats(SdkInfo.getActivity(), positionStats);
    }

    /**
     * Linear search by adSid with TextUtils.equals, which also matches two nulls. On a miss it
     * returns null without create, and with create it appends a new zeroed entry.
     */
    private static SourceStat sourceStat(ArrayList<SourceStat> stats, String adSid, boolean create) {
        for (SourceStat stat : stats) {
            if (TextUtils.equals(stat.sourceName, adSid)) {
                return stat;
            }
        }
        if (!create) {
            return null;
        }
        SourceStat stat = new SourceStat();
        stat.sourceName = adSid;
        stats.add(stat);
        return stat;
    }

    /**
     * Same lookup, matching both the position and the adSid.
     */
    private static PosLog posLog(ArrayList<PosLog> logs, String positionName, String adSid, boolean create) {
        for (PosLog log : logs) {
            if (TextUtils.equals(log.positionName, positionName) && TextUtils.equals(log.sourceName, adSid)) {
                return log;
            }
        }
        if (!create) {
            return null;
        }
        PosLog log = new PosLog();
        log.positionName = positionName;
        log.sourceName = adSid;
        logs.add(log);
        return log;
    }
}
