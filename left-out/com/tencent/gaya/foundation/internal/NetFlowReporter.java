/*
 * Measures the size and timing of each network request and reports it as a monitoring event.
 * onRequest must run first: it records the URL, estimates upload bytes from URL, body and headers,
 * stamps the start time and resolves a business type from the rule map. onResponseConnection then
 * measures the response, gathers connection and error diagnostics through ConnectionInfo, stamps
 * the end time and sends one "cm_nf" event through SDKReport. Per-request values live in instance
 * fields, so an instance serves one request at a time, while the ConnectionInfo counters and the
 * TrafficStats tally are static and shared by all instances. Debuggable requests are also tallied
 * in TrafficStats, whose dump logs per-path totals, repeated requests and changes since the
 * previous dump.
 */
package com.tencent.gaya.foundation.internal;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.tencent.gaya.foundation.api.comps.monitor.ReportData;
import com.tencent.gaya.foundation.api.comps.monitor.SDKReport;
import com.tencent.gaya.foundation.api.comps.service.net.NetFlow;
import com.tencent.gaya.foundation.api.comps.service.net.NetRequest;
import com.tencent.gaya.foundation.api.comps.service.net.NetResponse;
import com.tencent.gaya.foundation.api.comps.service.net.NetUtil;
import com.tencent.gaya.foundation.api.comps.service.net.processor.RequestProcessor;
import com.tencent.gaya.foundation.api.comps.service.net.processor.ResponseWithConnectionProcessor;
import com.tencent.gaya.foundation.api.comps.tools.SDKLog;
import com.tencent.gaya.foundation.api.comps.tools.logger.CommonLogTags;
import com.tencent.gaya.framework.SDKContext;
import com.tencent.gaya.framework.tools.KVMap;
import com.tencent.gaya.framework.tools.MD5Tool;
import com.tencent.gaya.framework.tools.Streams;
import com.tencent.gaya.framework.tools.StringUtils;
import com.tencent.gaya.framework.tools.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 流量监控处理模块
 * 处理每次请求的流量并上报
 */
public final class NetFlowReporter extends ResponseWithConnectionProcessor implements RequestProcessor {

    private static final String EVENT_CODE = "cm_nf";

    /**
     * Shared by every reporter and fed only by debuggable requests; its methods are synchronized
     * on this one object, so concurrent calls are serialized.
     */
    private static final TrafficStats stats = new TrafficStats();

    /**
     * Keys are either an exact host-plus-path string or a regular expression over that string;
     * values are the business type to report (see matchBizRule).
     */
    private final Map<String, String> ruleMap;

    private final ConnectionInfo connectionInfo = new ConnectionInfo();

    private boolean bizMatched = false;
    private String bizType;
    private String url;
    private long startTime;
    private long endTime;
    /**
     * Both sizes are stored in thousands of bytes, rounded to three decimals, so 1534 bytes is
     * held as 1.534; logging and TrafficStats multiply by 1000 to get bytes back.
     */
    private double upSize;
    private double downSize;
    private boolean logEnabled = false;
    /**
     * errorCode and statusCode keep these initial values until onResponseConnection overwrites
     * them from the response.
     */
    private int errorCode = -100;
    private int statusCode = 0;
    private String errorInfo = "";
    private SDKContext sdkContext;

    /**
     * @param flow NetFlow配置
     */
    private NetFlowReporter(NetFlow flow) {
        this.ruleMap = flow.getNetFlowRuleMap();
    }

    /**
     * The sdkContext set here supplies the Android context for net info, the logger and the
     * SDKReport component.
     */
    private NetFlowReporter(NetFlow flow, SDKContext context) {
        this.ruleMap = flow.getNetFlowRuleMap();
        this.logEnabled = flow.isEnableLogPrint();
        this.sdkContext = context;
    }

    private static NetFlowReporter newInstance(NetFlow flow) {
        return new NetFlowReporter(flow);
    }

    public static NetFlowReporter newInstance(NetFlow flow, SDKContext context) {
        return new NetFlowReporter(flow, context);
    }

    /**
     * Builds the key used in logs and TrafficStats as "[METHOD]url", plus "#" and the MD5 of the
     * body for POST, so POSTs to one URL with different bodies are tallied separately.
     */
    private static String describeRequest(NetRequest request) {
        String hash = "";
        if (request.getMethod() == NetRequest.NetMethod.POST) {
            hash = "#" + MD5Tool.md5(request.getPostData());
        }
        return "[" + request.getMethod() + "]" + request.getUrl() + hash;
    }

    private void reportEvent() {
        if(sdkContext == null) return;
        SDKReport report = sdkContext.getComponent(SDKReport.class);
        if (report != null) {
            report.report(ReportData.Companion.newBuilder()
                    .type(ReportData.Type.Event).code(EVENT_CODE)//
                    .params("up", upSize + "")//
                    .params("dw", downSize + "")//
                    .params("rt", "" + (endTime - startTime))//
                    .params("up_time", startTime + "")//
                    .params("dw_time", endTime + "")//
                    .params("biz_type", bizType)//
                    .params("url", url)//
                    .params("http", statusCode + "")//
                    .params("err", errorCode + "")//
                    .params("err_info", errorInfo)//
                    .params("net_info", netInfo)
                    .build());
        }
    }

    /**
     * The key is host and path joined with no separator, e.g. host h and path /a/b give "h/a/b"; a
     * null host yields a key starting with "null". An exact key lookup is tried first; otherwise
     * each rule key is a regular expression that must match the whole string, and the first match
     * in the map's iteration order wins.
     */
    private boolean matchBizRule(String url) {
        // Cleared first so a match from a previous request does not carry over.
        bizMatched = false;
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        if (uri == null) return false;
        String host = uri.getHost();
        String scheme = uri.getScheme();
        // startsWith("http") accepts both http and https; any other scheme reports no match.
        if (scheme == null || !scheme.startsWith("http")) {
            return false;
        }
        String path = uri.getPath();
        String key = host + path;
        if (!ruleMap.containsKey(key)) {
            Set<String> keys = ruleMap.keySet();
            for (String k : keys) {
                if (Pattern.matches(k, key)) {
                    bizType = ruleMap.get(k);
                    bizMatched = true;
                    break;
                }
            }
        } else {
            bizType = ruleMap.get(key);
            bizMatched = true;
        }
        return bizMatched;
    }

    @Override
    public final void onRequest(NetRequest request) {
        url = request.getUrl();
        // Upload estimate = URL bytes + body bytes + every header key and value in the platform
        // default charset; the request line and other protocol overhead are not counted. E.g. a
        // 60-byte URL, 200-byte body and one header of 10+20 bytes give 290.
        upSize = request.getUrl().getBytes().length;
        if (request.getPostData() != null) {
            upSize += request.getPostData().length;
        }
        for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
            upSize += (e.getKey().getBytes().length + e.getValue().getBytes().length);
        }
        // Dividing then multiplying by 1000 leaves the byte count, which is rounded and then
        // divided once: 290 becomes 290/1000*1000 = 290, rounds to 290, and is stored as 0.29.
        upSize = Math.round((upSize / 1000d) * 1000d) / 1000d;
        startTime = System.currentTimeMillis();
        // Clears diagnostics left on this instance by an earlier request.
        errorInfo = "";
        netInfo = "";
        // Only debuggable requests are logged and added to the shared tally; the report event is
        // sent for every response regardless.
        if (request.isDebuggable()) {
            String uri = describeRequest(request);
            if(sdkContext != null){
                sdkContext.getComponent(SDKLog.class).d(CommonLogTags.NET, "[up] url = " + uri + " size = " + TextUtils.humanSize(upSize * 1000d), CommonLogTags.NET_FLOW);
            }else{
                Log.i(CommonLogTags.NET.name(), "[up] url = " + uri + " size = " + TextUtils.humanSize(upSize * 1000d));
            }

            stats.addUpload(uri, upSize * 1000d);
        }

        // matchBizRule leaves bizType untouched when nothing matches, so it is reset here to stop
        // an earlier request's type from being reported.
        if (!matchBizRule(request.getUrl())) {
            bizType = "";
        }
    }

    @Override
    public final void onResponseConnection(URLConnection connection, NetResponse response) {
        // A usable response counts its body length, or -1 when the body is empty; otherwise the
        // error data length is used, or -1 when there is none.
        if (response.available()) {
            downSize = response.getDataBody().length() > 0 ? response.getDataBody().length() : -1d;
        } else {
            downSize = response.getDataBody().errorData() == null ? -1d : response.getDataBody().errorData().length;
        }
        // Both diagnostics are built before endTime is stamped, so their cost is included in the
        // reported rt value.
        netInfo = connectionInfo.buildNetInfo(sdkContext.getContext(), this.url, connection, response);
        errorInfo = ConnectionInfo.buildErrorInfo(this.url, response);
        statusCode = response.getStatusCode();
        errorCode = response.getErrorCode();
        // Same scaling as the upload size; the -1 marker becomes -0.001 (-1/1000*1000 = -1,
        // rounded to -1, divided by 1000), and TrafficStats then receives -1 byte.
        downSize = Math.round((downSize / 1000d) * 1000d) / 1000d;
        endTime = System.currentTimeMillis();
        if (response.getRequest().isDebuggable()) {
            String uri = describeRequest(response.getRequest());
            if(sdkContext != null){
                sdkContext.getComponent(SDKLog.class).d(CommonLogTags.NET, "[dw] url = " + uri + " code = " + errorCode + " size = " + TextUtils.humanSize(downSize * 1000d) + " errorInfo = " + errorInfo + " netInfo = " + netInfo, CommonLogTags.NET_FLOW);
            } else{
                Log.i(CommonLogTags.NET.name(), "[dw] url = " + uri + " code = " + errorCode + " netInfo = " + netInfo + " errorInfo = " + errorInfo + " size = " + TextUtils.humanSize(downSize * 1000d) + " errorInfo = " + errorInfo + " netInfo = " + netInfo);
            }
            stats.addDownload(uri, downSize * 1000d);
            // Needs both a debuggable request and logging enabled in the NetFlow config; each dump
            // prints the whole accumulated tally, not just this request.
            if (logEnabled) stats.dump(sdkContext);
        }

        // The event is sent for every response that has a context and a reporter, whether or not a
        // business rule matched, in which case biz_type is empty.
        if(sdkContext != null){
            SDKReport report = sdkContext.getComponent(SDKReport.class);
            if (report != null) {
                report.report(ReportData.Companion.newBuilder()
                        .type(ReportData.Type.Event).code(EVENT_CODE)//
                        .params("up", upSize + "")//
                        .params("dw", downSize + "")//
                        .params("rt", "" + (endTime - startTime))//
                        .params("up_time", startTime + "")//
                        .params("dw_time", endTime + "")//
                        .params("biz_type", bizType)//
                        .params("url", url)//
                        .params("http", statusCode + "")//
                        .params("err", errorCode + "")//
                        .params("err_info", errorInfo)//
                        .params("net_info", netInfo)
                        .build());
            }
        }

    }

    /**
     * Connection diagnostics for the current request, produced by ConnectionInfo and reset to
     * empty in onRequest.
     */
    private String netInfo = "";

    /**
     * Static counters throttle how often detailed diagnostics are collected, so most responses
     * carry short or empty net and error info.
     */
    static final class ConnectionInfo {

        /**
         * Counts consecutive usable responses; any unusable response resets it to 0, and it wraps
         * back to 0 on reaching 100.
         */
        static final AtomicInteger successCount = new AtomicInteger(0);
        private static final int MAX_ERROR_LOGS = 5;
        private static final int RESET_LIMIT = 100;
        /**
         * Counts exceptions per full URL string; entries are added on first sight of a URL and are
         * not removed here.
         */
        private static final Map<String, AtomicInteger> errorCounters = new ConcurrentHashMap<String, AtomicInteger>();
        /**
         * Digest of the most recently collected net info, used to replace an unchanged repeat with
         * just the digest.
         */
        static String lastMd5 = null;

        private String buildNetInfo(Context context, String url, URLConnection connection, NetResponse result) {
            if (url.contains("rttserverex")) {
                return "";
            }
            // network
            String info = "";
            boolean collectInfo = false;
            Exception netEx = result.getDataBody().exception();
            boolean isNetEx = netEx != null;
            // Evaluated before successCount is updated: true when there is no exception and fewer
            // than five consecutive usable responses have been seen.
            boolean isFirstFive = netEx == null && successCount.get() < MAX_ERROR_LOGS;

            if (isFirstFive) {
                collectInfo = true;
            }
            if (isNetEx) {
                collectInfo = true;
            }
            // The counter follows available(), not the exception flag. After a failure resets it
            // to 0, the next five exception-free responses see 0 to 4 and collect info, the sixth
            // sees 5 and returns empty; after the wrap at 100 the five-response window opens
            // again.
            if (result.available()) {
                successCount.incrementAndGet();
                if (successCount.get() >= RESET_LIMIT) {
                    successCount.set(0);
                }
            } else {
                successCount.set(0);
            }
            // Combines SSL details, the body's own net info and DNS info, then digests the
            // combined text.
            if (collectInfo) {
                info = sslInfo(connection);
                info += result.getDataBody().netInfo();
                info += NetUtil.getDns(context);
                String md5 = MD5Tool.md5(info);
                // Outside the first-five window an unchanged text is returned as the bare digest;
                // otherwise the full text is returned with "md5:" and the digest appended, and
                // lastMd5 is updated.
                if (lastMd5 != null) {
                    if (!isFirstFive //
                            && lastMd5.equals(md5)) {
                        info = lastMd5;
                    } else {
                        lastMd5 = md5;
                        info += "md5:" + md5;
                    }
                } else {
                    lastMd5 = md5;
                    info += "md5:" + md5;
                }
            }
            return info;
        }

        /**
         * Returns empty when the response carries no exception.
         */
        public static String buildErrorInfo(String url, NetResponse response) {
            if (url.contains("rttserverex")) {
                return "";
            }
            AtomicInteger counter = errorCounters.get(url);
            if (counter == null) {
                counter = new AtomicInteger(0);
                errorCounters.put(url, counter);
            }
            String info = "";
            boolean isNetEx = false;
            boolean isFirstFive = false;
            Exception ex = response.getDataBody().exception();
            isNetEx = ex != null;
            // Evaluated before the increment, so the first five exceptions for a URL (counter 0 to
            // 4), and five more after each wrap at 100, get a full stack trace; later ones get
            // only the exception text cut to 256 characters by StringUtils.limit.
            isFirstFive = ex != null && counter.get() < MAX_ERROR_LOGS;

            // Only exceptions advance the counter; successful responses never reset it.
            if (isNetEx) {
                counter.incrementAndGet();
                if (counter.get() >= RESET_LIMIT) {
                    counter.set(0);
                }
            }
            if (isNetEx) {
                info = StringUtils.limit(ex.toString(), 256);
                if (isFirstFive) {
                    ByteArrayOutputStream os = null;
                    PrintStream pw = null;
                    // If printing the trace fails, info keeps the truncated exception text; a
                    // printed stack trace is not length-limited.
                    try {
                        os = new ByteArrayOutputStream();
                        pw = new PrintStream(os, true, "UTF-8");
                        ex.printStackTrace(pw);
                        info = os.toString("UTF-8");
                    } catch (Exception e) {
                    } finally {
                        Streams.safeClose(pw);
                        Streams.safeClose(os);
                    }
                }
            }
            return info;
        }

        /**
         * Yields "" for a null callable and "unfounded" when the call throws, so one failing query
         * never aborts the surrounding string building.
         */
        private static String safeCall(Callable<String> c) {
            if (c == null) return "";
            try {
                return c.call();
            } catch (Exception ex) {
                return "unfounded";
            }
        }

        /**
         * lastIndexOf(' ', 9) finds the last space at or before index 9, so a line is kept only
         * when positions 8 and 9 hold no space: a line with eight leading spaces then text is
         * kept, one with nine or more is dropped. Each certificate's kept lines end with ";" and
         * the whole list is bracketed; a certificate whose toString throws adds nothing.
         */
        private final static String certsToString(final Certificate[] certs) {
            if (certs == null) return "";
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (Certificate c : certs) {
                try {
                    String[] lines = c.toString().split("\n");
                    if (lines != null) {
                        for (String line : lines) {
                            if (!TextUtils.isEmpty(line)) {
                                int spaceIndex = line.lastIndexOf(' ', 9);
                                if (spaceIndex < 8) {
                                    sb.append(line).append("\n");
                                }
                            }
                        }
                    }
                    sb.append(";");
                } catch (Exception e) {
                }
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * Returns "Label:value;" pairs only for HttpsURLConnection; any other connection yields an
         * empty string. Each value goes through safeCall, so a query that throws, such as a
         * certificate query on a connection that is not yet connected, shows "unfounded" without
         * losing the other pairs. Values are joined with "", so a null shows as "null".
         */
        final String sslInfo(final URLConnection connection) {
            StringBuilder info = new StringBuilder();
            try {
                if (connection instanceof HttpsURLConnection) {
                    final HttpsURLConnection conn = ((HttpsURLConnection) connection);
                    info.append("Sys_SSLSocF:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return SSLSocketFactory.getDefault() + "";
                        }
                    })).append(";");
                    info.append("Def_SSLSocF:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return HttpsURLConnection.getDefaultSSLSocketFactory() + "";
                        }
                    })).append(";");
                    info.append("SSLSocF:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return conn.getSSLSocketFactory() + "";
                        }
                    })).append(";");
                    info.append("Def_HV:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return HttpsURLConnection.getDefaultHostnameVerifier() + "";
                        }
                    })).append(";");
                    info.append("HV:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return conn.getHostnameVerifier() + "";
                        }
                    })).append(";");
                    info.append("LocCerts:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return certsToString(conn.getLocalCertificates());
                        }
                    })).append(";");
                    info.append("SerCerts:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return certsToString(conn.getServerCertificates());
                        }
                    })).append(";");
                    info.append("LocP:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return conn.getLocalPrincipal() + "";
                        }
                    })).append(";");
                    info.append("PeerP:").append(safeCall(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return conn.getPeerPrincipal() + "";
                        }
                    })).append(";");
                }
            } catch (Exception ex) {
            }
            return info.toString();
        }
    }

    static final class TrafficStats {

        /**
         * Keyed by the describeRequest string; addDownload writes into this map too, so one entry
         * pairs upload and download for the same key.
         */
        Map<String, UrlStat> upStats = new HashMap<>();
        /**
         * Holds the per-path merged stats printed by the previous dump and is used only to compute
         * deltas.
         */
        Map<String, UrlStat> downStats = new HashMap<>();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        /**
         * Totals printed by the previous dump; 0 means no delta suffix is shown.
         */
        double lastUpTotal = 0;
        double lastDownTotal = 0;

        public synchronized void dump(SDKContext context) {
            SDKLog logger = null;
            if(context != null){
                logger = context.getComponent(SDKLog.class);
            }
            StringBuilder log = new StringBuilder();
            log.append("\n");
            Map<String, UrlStat> uploads = new HashMap<>();
            Map<String, KVMap.KeyValues> repeats = new HashMap<>(); // 重复的请求
            for (Map.Entry<String, UrlStat> kv : upStats.entrySet()) {
                String url = kv.getKey();
                UrlStat stat = kv.getValue();
                Uri uri = Uri.parse(url);
                // Merges by authority plus encoded path; Uri.parse treats the text after "#" as a
                // fragment and keeps the query apart, so requests differing only in query or POST
                // body share one line.
                String key = uri.getAuthority() + uri.getEncodedPath();
                UrlStat merged = uploads.get(key);
                if (merged == null) {
                    // The merged entry takes the creation time of the first stat met in HashMap
                    // iteration, which need not be the earliest.
                    merged = new UrlStat(stat.createTime);
                    uploads.put(key, merged);
                }
                merged.upSize += stat.upSize;
                merged.downSize += stat.downSize;
                // 记录重复请求
                if (stat.upCount > 1 || stat.downCount > 1) {
                    KVMap.KeyValues repeat = repeats.get(url);
                    if (repeat == null) {
                        repeat = new KVMap.KeyValues();
                        repeats.put(url, repeat);
                    }
                    repeat.addValue("upTimes", int.class, stat.upCount);
                    repeat.addValue("dwTimes", int.class, stat.downCount);
                }
            }
            // sort
            List<Map.Entry<String, UrlStat>> entries = new ArrayList<>(
                    uploads.entrySet());
            // Sorts the merged lines by creation time, oldest first.
            Collections.sort(entries, new Comparator<Map.Entry<String, UrlStat>>() {
                @Override
                public int compare(Map.Entry<String, UrlStat> o1,
                                   Map.Entry<String, UrlStat> o2) {
                    return (int) (o1.getValue().createTime - o2.getValue().createTime);
                }
            });
            int c = 0;
            double upSum = 0;
            double downSum = 0;
            for (Map.Entry<String, UrlStat> kv : entries) {
                log.append("(")
                        .append((c++))
                        .append("->")
                        .append(timeFormat.format(new Date(kv.getValue().createTime)))
                        .append(") uri:")
                        .append(kv.getKey())
                        .append(" up:")
                        .append(TextUtils.humanSize(kv.getValue().upSize));
                // Takes the previous dump's entry for this path and replaces it with the current
                // one further down, so each delta spans exactly one dump interval: 1200 bytes up
                // last time and 1500 now print "+300.0".
                UrlStat last = downStats.remove(kv.getKey());
                double upDelta = 0;
                double downDelta = 0;
                // A path that is new since the last dump prints no delta.
                if (last != null) {
                    upDelta = kv.getValue().upSize - last.upSize;
                    downDelta = kv.getValue().downSize - last.downSize;
                }
                if (upDelta > 0) {
                    log.append("+").append(upDelta);
                } else if (upDelta < 0) {
                    log.append(upDelta);
                }
                log.append(" dw:")
                        .append(TextUtils.humanSize(kv.getValue().downSize));
                if (downDelta > 0) {
                    log.append("+").append(downDelta);
                } else if (downDelta < 0) {
                    log.append(downDelta);
                }
                log.append("\n");
                upSum += kv.getValue().upSize;
                downSum += kv.getValue().downSize;
                downStats.put(kv.getKey(), kv.getValue());
            }
            int n = 0;
            for (Map.Entry<String, KVMap.KeyValues> kv : repeats.entrySet()) {
                String url = kv.getKey();
                int upTimes = kv.getValue().getValue("upTimes", int.class);
                int downTimes = kv.getValue().getValue("dwTimes", int.class);
                log.append("(").append((n++)).append(")repeat[").append(upTimes)
                        .append("->").append(downTimes).append("] url:").append(url)
                        .append("\n");
            }
            String upTotalText = String.valueOf(upSum);
            String downTotalText = String.valueOf(downSum);
            // Appends the change in total bytes since the last dump, e.g. a previous 4000 and a
            // current 4500 give "4500.0+500.0".
            if (lastUpTotal != 0d) {
                if (upSum > lastUpTotal) {
                    upTotalText += "+" + (upSum - lastUpTotal);
                } else if (upSum < lastUpTotal) {
                    upTotalText += "-" + (lastUpTotal - upSum);
                }
            }
            if (lastDownTotal != 0d) {
                if (downSum > lastDownTotal) {
                    downTotalText += "+" + (downSum - lastDownTotal);
                } else if (downSum < lastDownTotal) {
                    downTotalText += "-" + (lastDownTotal - downSum);
                }
            }
            if(logger != null){
                logger.i(CommonLogTags.NET, "[dump]: 总量 " + upTotalText + "/" + downTotalText + log, CommonLogTags.NET_FLOW);
            }else{
                Log.i(CommonLogTags.NET.name(), "[dump]: 总量 " + upTotalText + "/" + downTotalText + log);
            }

            lastUpTotal = upSum;
            lastDownTotal = downSum;
        }

        /**
         * Sizes are bytes; the first upload for a key fixes its creation time used for ordering in
         * dump.
         */
        public synchronized void addUpload(String url, double size) {
            UrlStat stat = upStats.get(url);
            if (stat == null) {
                stat = new UrlStat();
                upStats.put(url, stat);
            }
            stat.upSize += size;
            stat.upCount++;
        }

        /**
         * Writes into upStats under the same key as the upload, so a download seen without a prior
         * upload creates an entry with upCount 0.
         */
        public synchronized void addDownload(String url, double size) {
            UrlStat stat = upStats.get(url);
            if (stat == null) {
                stat = new UrlStat();
                upStats.put(url, stat);
            }
            stat.downSize += size;
            stat.downCount++;
        }

        /**
         * Byte totals and call counts for one key; createTime orders entries in dump.
         */
        static final class UrlStat {

            final long createTime;
            double upSize;
            double downSize;

            int upCount;
            int downCount;

            public UrlStat() {
                createTime = System.currentTimeMillis();
            }

            /**
             * Lets dump copy a source stat's creation time into a merged entry.
             */
            UrlStat(long createTime) {
                this.createTime = createTime;
            }
        }
    }
}
