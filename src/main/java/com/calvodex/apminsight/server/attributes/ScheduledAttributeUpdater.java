/*
 * Runs a periodic job that recomputes the availability and health attributes of monitored
 * applications and their instances. init registers the job on a single-thread scheduler. Each run
 * takes a time window ending now and covering the last interval, then loads one application or all
 * of them. For each application it walks the instances: it skips unmanaged and under-maintenance
 * ones, checks availability, and then either applies thresholds to averaged raw metrics or folds
 * the instance state into the application state. It also checks whether the instance should be
 * auto-suspended. The application's availability is written back only when it changes from the
 * stored value.
 */
package com.calvodex.apminsight.server.attributes;

import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ScheduledAttributeUpdater
{

    /**
     * Set to true by init after the job is scheduled; nothing in this class clears it.
     */
    public static boolean isRunning = false;
    /**
     * 5 * 60 * 1000 = 300000 ms. This value is both the initial delay and the period passed to the
     * scheduler in init. Each run also reads it again to size its time window, so changing it
     * after init alters the window length but not the schedule.
     */
    public static long attributeScheduledUpdateInterval = 5 * 60 * 1000; //5 minutes

    /**
     * Created lazily by getAttributeUpdaterTask() and then reused; it has no appId, so its runs
     * cover every application.
     */
    private static ScheduledAttributeUpdate scheduledAttributeUpdateTask;

    /**
     * Each call creates a new executor and schedules another repeating job, and the first run
     * happens one full interval after the call. Under scheduleAtFixedRate, an exception escaping a
     * run cancels all later runs of that job.
     */
    public static void init()
    {
        ScheduledExecutorService sExecutorService = Executors.newSingleThreadScheduledExecutor();
        sExecutorService.scheduleAtFixedRate(getAttributeUpdaterTask(), attributeScheduledUpdateInterval, attributeScheduledUpdateInterval, TimeUnit.MILLISECONDS);
        isRunning = true;
        APMInsightLogger.getLogger().log(Level.INFO, "ScheduledAttributeUpdater will start in {0} ms. Will work recursively for {1} ms", new Object[]{attributeScheduledUpdateInterval, attributeScheduledUpdateInterval});
    }

    public static ScheduledAttributeUpdate getAttributeUpdaterTask()
    {
        if(scheduledAttributeUpdateTask == null)
        {
            scheduledAttributeUpdateTask = new ScheduledAttributeUpdate();
        }
        return scheduledAttributeUpdateTask;
    }

    /**
     * Returns a fresh task scoped to a single application each time; it is not cached.
     */
    public static ScheduledAttributeUpdate getAttributeUpdaterTask(Long appId)
    {
        return new ScheduledAttributeUpdate(appId);
    }


    public static class ScheduledAttributeUpdate implements Runnable
    {
        private static final String CLZ_NAME = "ScheduledAttributeUpdate";
        /**
         * Null means the run loads all applications; otherwise only this one.
         */
        private Long appId = null;

        public ScheduledAttributeUpdate(){}
        public ScheduledAttributeUpdate(Long appId){
            this.appId = appId;
        }

        @Override
        public void run()
        {
            // The window is computed once per run, so every application in the run is evaluated
            // against the same bounds.
            long[] timeWindow = getTimeWindow();
            APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: Schedule work started with Timewindow [{1} : {2}]", new Object[]{CLZ_NAME, timeWindow[0], timeWindow[1]});

            Map<Long, ApplicationInfo> allApplications = new HashMap<>();
            // The single-application lookup may store a null value; the null check in the loop
            // skips it.
            if(appId != null){
                allApplications.put(appId, APMInsightDBUtil.getApplicationInfo(appId));
            }else{
                allApplications = APMInsightDBUtil.getAllApplicationInfo();
            }
            for (Map.Entry<Long, ApplicationInfo> eachApplication : allApplications.entrySet()) {
                if(eachApplication.getValue() != null) {
                    ApplicationInfo applicationInfo = eachApplication.getValue();
                    updateAttributesOfApplication(applicationInfo, timeWindow);
                }
            }
        }

        /**
         * For example, now = 1000000 and interval = 300000 gives the window [700000, 1000000].
         */
        private long[] getTimeWindow(){
            long timeWindowEnd = System.currentTimeMillis();
            long timeWindowStart = timeWindowEnd - attributeScheduledUpdateInterval;
            return new long[]{timeWindowStart, timeWindowEnd};
        }

        public void updateAttributesOfApplication(ApplicationInfo applicationInfo){
            updateAttributesOfApplication(applicationInfo, getTimeWindow());
        }

        /**
         * Returns fourteen attributes. The first ten are served from the instance query result and
         * the last four (CPU, total memory, free memory, JIT time) from the JVM query result.
         */
        private Attribute[] getInstanceAttributesForThreshold() {
            return new Attribute[] {Attribute.APDEX, Attribute.SATISFIED, Attribute.TOLERATING, Attribute.FRUSTRATED, Attribute.RESPONSE_TIME, Attribute.THROUGHPUT, Attribute.COUNT, Attribute.ERRORCOUNT, Attribute.WARNINGCOUNT, Attribute.FATALCOUNT, Attribute.CPUUTIL, Attribute.RUNTIMETOTALMEMORY, Attribute.RUNTIMEFREEMEMORY, Attribute.JITTIME};
        }


        /**
         * The application starts as AVAILABLE and is downgraded by the instance states. An
         * application whose getInstanceCount() is 0 ends NOTAVAILABLE, because the not-available
         * counter also stays 0 and the two are equal.
         */
        private void updateAttributesOfApplication(ApplicationInfo applicationInfo, long[] timeWindow){
            APMInsightLogger.getLogger().log(Level.INFO, "Updating attributes of the application :: {0}", applicationInfo.getApplicationId());
            // Read before the loop so that the final state can be compared against it and the
            // update skipped when nothing changed.
            AvailabilityState oldAppAvailabilityState = AttributeAndThresholdAPI.getAvailability(applicationInfo.getApplicationId(), ResourceType.APPLICATION);
            APMInsightLogger.getLogger().log(Level.FINE, "Old availability state of the application :: {0} is {1}", new Object[]{applicationInfo.getApplicationId(), oldAppAvailabilityState.name()});
            AvailabilityState latestAppAvailabilityState = AvailabilityState.AVAILABLE;
            // The state sum is only added to when there is no health attribute. The not-available
            // counter adds NOTAVAILABLE instances and also unmanaged instances flagged as
            // auto-suspended.
            int instanceStateCount = 0;
            int instanceNotAvalCount = 0;
            for (Long instanceResId : applicationInfo.getInstanceIds()) {
                // Unmanaged instances count as not available only when the cache value is exactly
                // "true". They skip the availability check and the suspension check.
                if(InsightUtilApi.isUnManaged(instanceResId)){
                    APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: Instance {1} is unmanaged! hence RCA cannot be applied.", new Object[]{CLZ_NAME, instanceResId});
                    String cacheValue = APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"),String.valueOf(instanceResId));
                    if (!StringUtils.isEmptyString(cacheValue) && cacheValue.equals("true")) {
                        instanceNotAvalCount++;
                    }
                    continue;
                }

                // Instances under maintenance are skipped without being counted. For example, with
                // 3 instances, one in maintenance and two NOTAVAILABLE, the counter is 2, so the
                // application is not forced to NOTAVAILABLE below.
                if(InsightUtilApi.isUnderMaintenance(instanceResId)){
                    APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: Instance {1} is undermaintenance! hence RCA cannot be applied.", new Object[]{CLZ_NAME, instanceResId});
                    continue;
                }

                // Availability is computed and stored per instance over the same window in both
                // branches below.
                AvailabilityState latestInsAvailabilityState = AttributeAndThresholdAPI.checkAndUpdateAvailability(ResourceType.INSTANCE, instanceResId, timeWindow[0], timeWindow[1]);
                // With a health attribute, a failure while applying thresholds is only logged, and
                // the health attribute is still updated afterwards. In this branch the application
                // state is not changed by the instance.
                if (AttributeAndThresholdAPI.hasHealthAttribute()) {
                    try {
                        getAvgAndApplyThreshold(instanceResId, applicationInfo.getApplicationId(), getInstanceAttributesForThreshold(), timeWindow[0], timeWindow[1]);
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update health for ApmInsight Instance :: "+instanceResId, e);
                    }
                    AttributeAndThresholdAPI.updateHealthAttr(ResourceType.INSTANCE, instanceResId, timeWindow[1]);
                } else {
                    // Any instance that is not AVAILABLE marks the application NOTAVAILABLE. The
                    // numerical form of each state is summed for the TROUBLE check after the loop.
                    latestAppAvailabilityState = !latestInsAvailabilityState.equals(AvailabilityState.AVAILABLE) ? AvailabilityState.NOTAVAILABLE : latestAppAvailabilityState;
                    instanceStateCount += latestInsAvailabilityState.getNumericalForm();
                }
                // Counted in both branches, and it feeds the all-instances-down check after the
                // loop.
                if(latestInsAvailabilityState.equals(AvailabilityState.NOTAVAILABLE)){
                    instanceNotAvalCount++;
                }
                checkAndSuspendNonCommunicatingMonitor(applicationInfo.getApplicationId(),instanceResId);
            }
            // A NOTAVAILABLE application becomes TROUBLE when the summed instance numerical forms
            // are positive. The number for each state is defined by AvailabilityState.
            if (latestAppAvailabilityState.equals(AvailabilityState.NOTAVAILABLE) && instanceStateCount > 0) {
                latestAppAvailabilityState = AvailabilityState.TROUBLE;
            }
            // This check runs last and overrides TROUBLE or AVAILABLE. When every counted instance
            // is not available, the application is NOTAVAILABLE.
            if (applicationInfo.getInstanceCount() == instanceNotAvalCount) {
                latestAppAvailabilityState = AvailabilityState.NOTAVAILABLE;
            }
            if (!latestAppAvailabilityState.equals(oldAppAvailabilityState)) {
                AttributeAndThresholdAPI.updateAvailabilityAttr(ResourceType.APPLICATION, applicationInfo.getApplicationId(), latestAppAvailabilityState, timeWindow[1]);
            }
            APMInsightLogger.getLogger().log(Level.FINE, "Latest availability state of the application :: {0} is {1}", new Object[]{applicationInfo.getApplicationId(), latestAppAvailabilityState.name()});
        }

        /**
         * Returns false only when both queries return null. Otherwise it returns true once any
         * attribute is processed without throwing, even if no branch matched it. Each attribute
         * has its own try, so one failing attribute does not stop the others.
         */
        private boolean getAvgAndApplyThreshold(Long instanceResId, Long applicationResId, Attribute[] attributes, long startTime, long endTime) throws Exception {
            boolean rawDataAvailable = false;
            Object[] instanceResult = getInstanceAverage(instanceResId, applicationResId, "Instance", startTime, endTime);
            Object[] jvmResult = getInstanceAverage(instanceResId, applicationResId, "JVM", startTime, endTime);
            if(instanceResult == null && jvmResult == null) {
                APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: No raw data available for instance[{1}]", new Object[]{CLZ_NAME, instanceResId});
                return rawDataAvailable;
            }
            ApdexAttributeInfo apdexInfo = null;
            RTAttributeInfo rtInfo = null;
            ExceptionAttributeInfo excInfo = null;
            if(instanceResult != null) {
                // Indices 0–3 feed ApdexAttributeInfo, 4–9 feed RTAttributeInfo, and 10–11 feed
                // ExceptionAttributeInfo. Columns 9, 10 and 11 default to 0 when null; the other
                // columns are passed straight to the StringUtils converters.
                apdexInfo = new ApdexAttributeInfo(StringUtils.getAsDouble(instanceResult[0]), StringUtils.getAsDouble(instanceResult[1]), StringUtils.getAsDouble(instanceResult[2]), StringUtils.getAsDouble(instanceResult[3]));
                rtInfo = new RTAttributeInfo(StringUtils.getAsDouble(instanceResult[4]), StringUtils.getAsLong(instanceResult[5]), StringUtils.getAsLong(instanceResult[6]), StringUtils.getAsDouble(instanceResult[7]), StringUtils.getAsLong(instanceResult[8]), instanceResult[9] != null ? StringUtils.getAsLong(instanceResult[9]) : 0l);
                excInfo = new ExceptionAttributeInfo(instanceResult[10] != null ? StringUtils.getAsLong(instanceResult[10]) : 0l, instanceResult[11] != null ? StringUtils.getAsLong(instanceResult[11]) : 0l);
            } else {
                APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: No raw data available for instance[{1}] attributes", new Object[]{CLZ_NAME, instanceResId});
            }
            if(jvmResult == null) {
                APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: No raw data available for instance[{1}] JVM attributes", new Object[]{CLZ_NAME, instanceResId});
            }
            // The same empty string is passed to every pattern-matcher call.
            String textToAppend = "";
            for (Attribute attribute : attributes) {
                try {
                    // The lookup is inside the try, so failing to resolve one attribute's id skips
                    // only that attribute.
                    long instanceAttrId = AttributeAndThresholdAPI.getAttributeResId(attribute, ResourceType.INSTANCE);
                    if(instanceResult != null) {
                        if (Attribute.APDEX.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(apdexInfo.getApdex()), endTime, textToAppend);
                        } else if (Attribute.SATISFIED.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(apdexInfo.getSatisfied()), endTime, textToAppend);
                        } else if (Attribute.TOLERATING.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(apdexInfo.getTolerating()), endTime, textToAppend);
                        } else if (Attribute.FRUSTRATED.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(apdexInfo.getFrustrated()), endTime, textToAppend);
                        } else if (Attribute.THROUGHPUT.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(rtInfo.getThroughPut()), endTime, textToAppend);
                        } else if (Attribute.COUNT.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(rtInfo.getRequestCount()), endTime, textToAppend);
                        } else if (Attribute.ERRORCOUNT.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(rtInfo.getErrorCount()), endTime, textToAppend);
                        } else if (Attribute.WARNINGCOUNT.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(excInfo.getWarningCount()), endTime, textToAppend);
                        } else if (Attribute.FATALCOUNT.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(excInfo.getFatalCount()), endTime, textToAppend);
                        } else if (Attribute.RESPONSE_TIME.equals(attribute)) {
                            // Response time is the only attribute sent as a numeric value through
                            // applyThreshold; all others go through applyPatternMatcher as
                            // strings.
                            AttributeAndThresholdAPI.applyThreshold(instanceResId, instanceAttrId, rtInfo.getResponseTime(), endTime);
                        }
                    }
                    if(jvmResult != null) {
                        if (Attribute.CPUUTIL.equals(attribute)) {
                            // JVM columns are passed as raw objects, so a null column becomes the
                            // string "null" through String.valueOf.
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(jvmResult[0]), endTime,textToAppend);
                        } else if (Attribute.RUNTIMETOTALMEMORY.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(jvmResult[1]), endTime, textToAppend);
                        } else if (Attribute.RUNTIMEFREEMEMORY.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(jvmResult[2]), endTime, textToAppend);
                        } else if (Attribute.JITTIME.equals(attribute)) {
                            AttributeAndThresholdAPI.applyPatternMatcher(instanceResId, instanceAttrId, String.valueOf(jvmResult[3]), endTime, textToAppend);
                        }
                    }
                    rawDataAvailable = true;
                    APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: Threshold applied for instance[{1}] attribute [{2}]", new Object[]{CLZ_NAME, instanceResId, attribute.getDisplayName()});
                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.INFO, "[{0}]: Error while applying Threshold for instance[{1}] attribute [{2}]", new Object[]{CLZ_NAME, instanceResId, attribute.getDisplayName()});
                    ex.printStackTrace();
                }
            }
            return rawDataAvailable;
        }

        /**
         * Chooses the apdex table or the JVM metric table from queryType, resolves the raw-data
         * lookup for the application, and builds the matching named query over the window. Any
         * queryType other than "Instance" selects the JVM path. The caller treats a null result as
         * no data.
         */
        public static Object[] getInstanceAverage(Long instanceId, Long applicationId, String queryType, long startTime, long endTime) throws Exception {
            Object[] averageValue = null;
            PartitionContext pContext = new PartitionContext(applicationId);
            if ("Instance".equals(queryType)) {
                pContext.setDataTableType(APMDataTableType.INS_APDEX_DATA);
            } else {
                pContext.setDataTableType(APMDataTableType.JVM_METRIC_DATA);
            }
            String lookupInfo = pContext.getDataTableType().getLookupInfo(DataType.RAW, pContext.getApplicationId());
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] {startTime, endTime});
            String query = "";
            if ("Instance".equals(queryType)) {
                String queryName = "get.apdexrtvalues.byid";
                // The window is converted to whole seconds and passed three times, for example
                // 300000 ms gives 300.
                int timeInterval = (int) ((endTime - startTime) / 1000);
                Object[] queryParams = new Object[] {
                        timeInterval, timeInterval, timeInterval, null,
                        pContext.getDataTableType().getIdColumnName(), instanceId,
                        applicationId, startTime, endTime
                };
                query = qC.constructQuery(queryName, pContext, queryParams, 3);
            } else {
                String queryName = "get.jvmMetrics.forins";
                Object[] queryParams = new Object[]{ null,instanceId, startTime, endTime};
                query = qC.constructQuery(queryName, pContext, queryParams);
            }

            averageValue = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return averageValue;
        }
    }

    /**
     * Unmanages an instance that has been silent longer than the configured limit. This happens
     * only when the application supports auto-scaling and the instance is a cloud instance.
     */
    private static void checkAndSuspendNonCommunicatingMonitor(Long applicationId,Long instanceId){
        boolean suspendInstance = false;
        long lastCommunicationTime = APMInsightDBUtil.getAgentLastCommunicatedTime(instanceId);
        String non_communication_limit = DBUtil.getGlobalConfigValue("am.apminsight.noncommunicating.time.limit");
        // The limit is in minutes, so "30" gives 30*60*1000 = 1800000 ms. The parse is outside
        // both try blocks, so a missing or non-numeric value throws out of this method and out of
        // the run. The multiplication is done in int, so limits above 35791 overflow.
        if(lastCommunicationTime<(System.currentTimeMillis()-(Integer.parseInt(non_communication_limit)*60*1000))){
            try {
                InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
                // If iInfo is null, the resulting exception is caught by the outer catch and only
                // a warning is logged.
                suspendInstance = InsightUtilApi.isAutoScaleSupported(applicationId, "") && iInfo.isCloudIns();
                if (suspendInstance) {
                    try {
                        // The UNMANAGE event is marked only after unmanaging succeeds; if
                        // unmanaging throws, no event is recorded.
                        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, instanceId);
                        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.UNMANAGE);
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Exception in unmanaging a non communicating monitor : " + instanceId);
                    }
                }
            }catch (Exception e){
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while checking autoscale supported environment "+instanceId);
            }
        }
    }
}
