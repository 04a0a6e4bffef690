/*
 * Builds and holds the KS3 clients used across the program, all in static state. Class loading
 * reads region-to-endpoint pairs from endpoint.properties and fixes the HTTP settings and
 * protocol. initKsClient then stores the keys, creates the default client and empties the
 * per-region cache. It must run before any region client is requested, because that cache starts
 * null. getProperClientByBucketName asks the default client for the bucket's region and returns
 * the cached client for that region's endpoint.
 */
package com.melsatix.s3.ks3.explorer.services;

import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.exception.AuthException;
import com.melsatix.s3.ks3.explorer.utils.PropertiesTool;
import com.ksyun.ks3.dto.CreateBucketConfiguration;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.exception.client.ClientIllegalArgumentExceptionGenerator;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpHead;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFactory {
    private static Logger log = LoggerFactory.getLogger(ServiceFactory.class);

    private static Ks3 client=null;
    private static Map<String, String> regionEndpointMap = new HashMap<>();
    private static Map<String, String> endpointRegionMap = new HashMap<>();
	private static String ak;
	private static String sk;
    /**
     * Milliseconds, used for both the connection and socket timeouts of hconfig.
     */
    private static int timeOut = 50000;
	private static String defaultEndpoint = "ks3-cn-beijing.ksyun.com";
	/**
	 * Maps a region name to its client; each entry is built from the ak and sk stored by the last
	 * initKsClient call.
	 */
	private static Map<String, Ks3> clientMap;
	private static HttpClientConfig hconfig;
	private static Ks3ClientConfig.PROTOCOL protocol;
	public static RefreshProcessService	refreshProcessService;
	private static PreferenceService preferenceService;

    static {
        // Fills both maps and may replace defaultEndpoint. It runs after the field initializers
        // above, so its values are not overwritten.
        endpointRegionPacking();
        hconfig = new HttpClientConfig();
        hconfig.setConnectionTimeOut(timeOut);
        hconfig.setMaxRetry(10);
        hconfig.setSocketTimeOut(timeOut);
		// Read once at class load, so later setting changes are not seen by any client built here.
		protocol = SettingService.getProtocol();
		preferenceService = PreferenceService.getInstance();

    }

    private static void endpointRegionPacking(){
        try {
            Properties properties = PropertiesTool.loadClassProperties("endpoint.properties");
            for(String key:properties.stringPropertyNames()){
                if(key.startsWith("region.endpoint.")) {
					// substring(16) drops the 16-character "region.endpoint." prefix, so
					// region.endpoint.BEIJING=ks3-cn-beijing.ksyun.com maps BEIJING to that host
					// in one map and back again in the other.
					regionEndpointMap.put(key.substring(16),properties.getProperty(key));
					endpointRegionMap.put(properties.getProperty(key),key.substring(16));
				}
            }
			String defEp = properties.getProperty("endpoint.default");
			if(defEp !=null && !"".equals(defEp)){
				defaultEndpoint = defEp;
			}
        } catch (IOException e) {
            // On a load failure both maps stay empty, so load rejects every region and
            // getBucketLocation ends at BEIJING unless headBucket throws.
            log.error("endpointRegion封装出错",e);
        }
    }

    /**
     * 初始化公共客户端
     */
    public static boolean initKsClient(String accessKey, String secretKey) throws AuthException {
		// Built from the keys of each call, so a login retried with corrected keys uses them.
		Ks3ClientConfig config = new Ks3ClientConfig();
		config.setEndpoint(defaultEndpoint);
		config.setProtocol(protocol);
		config.setPathStyleAccess(true);
		config.setHttpClientConfig(hconfig);
		client=new Ks3Client(accessKey, secretKey, config );
		// A fresh map drops region clients made with earlier keys.
		clientMap=new HashMap<>();

		ak = accessKey;
		sk = secretKey;
		DataManager.restoreQueue();
		// Returns true whenever it finishes; nothing here throws AuthException.
		return true;
    }

	private static Ks3ClientConfig getConfigByEndPoint(String region){
		Ks3ClientConfig config = new Ks3ClientConfig();
		config.setEndpoint(regionEndpointMap.get(region));
		config.setProtocol(protocol);
		config.setPathStyleAccess(true);
		config.setHttpClientConfig(hconfig);
		// This replaces the hconfig set above, so region clients get 30000 ms timeouts rather than
		// hconfig's 50000 ms and its retry count of 10. An unknown region leaves the endpoint
		// null.
		HttpClientConfig httpConfig = new HttpClientConfig();
		httpConfig.setConnectionTimeOut(30000);
		httpConfig.setSocketTimeOut(30000);
		config.setHttpClientConfig(httpConfig);
		return config;
	}

	/**
	 * Synchronized, so concurrent lookups for one region build and cache a single client.
	 */
	public synchronized static Ks3 getClientByREGION(String region){
		Ks3 client= clientMap.get(region);
		if(null==clientMap.get(region)){
			client = new Ks3Client(ak, sk,  getConfigByEndPoint(region));
			clientMap.put(region,client);
		}
		return client;
	}


	 public static Ks3 getKsClient() {
		return client;
	}

	 public static String getBucketLocation(String bucketName){
        String region = null;
        try {
            // load turns the SDK region into a name only if endpoint.properties defines it;
            // otherwise it throws, and the catch below resolves the region another way.
            region = load(getKsClient().getBucketLoaction(bucketName));
            log.info("getBucketLocation,bucketName:"+bucketName+",region:"+region);
            return region;
        }catch (Throwable ex){
        	log.info("getBucketLocation,param:"+bucketName+",ex:"+ex.getMessage());
        	if(region==null) {
        		HeadBucketResult result = getKsClient().headBucket(bucketName);
        		// With path-style access the request host is the endpoint itself, so the URI
        		// authority, for example ks3-cn-beijing.ksyun.com, maps back to a region through
        		// endpointRegionMap.
        		if(result.getOriginRequest() instanceof HttpHead) {
        			HttpHead httpHead = (HttpHead)result.getOriginRequest();
        			String domain = httpHead.getURI().getAuthority();
        			log.info("getBucketLocation,domain:"+domain);
        			if(endpointRegionMap.containsKey(domain)) {
        				return endpointRegionMap.get(domain);
        			}        			
        		}
        	}
        	if(region==null) {
        		// Used when the HEAD host is not a known endpoint; an exception from headBucket
        		// propagates instead.
        		region="BEIJING";
        	}
        	return region;
        }
	}

    /**
     * 加载region对应的字符串
     * @param sdkRegion
     * @return
     */
    private static String load(CreateBucketConfiguration.REGION sdkRegion){
        if(sdkRegion!=null){
             if(regionEndpointMap.containsKey(sdkRegion.name())){
                 return sdkRegion.name();
             }else{
                 throw ClientIllegalArgumentExceptionGenerator.notCorrect("region", sdkRegion.name(), StringUtils.join(regionEndpointMap.keySet(), ","));
             }
        }else{
             throw ClientIllegalArgumentExceptionGenerator.notNull("sdkRegion");
        }
    }

	 /**
	  * Each call repeats the bucket-location request; only the client is cached, not the region.
	  */
	 public static Ks3 getProperClientByBucketName(String bucketName){
		String region=getBucketLocation(bucketName);
		return getClientByREGION(region);
    }

	public static Ks3 getProperClientByRegion(String region){
		return getClientByREGION(region);
	}

	public static String getEndPointByRegion(String region){
	 	return regionEndpointMap.get(region);
	}

    /**
     * Returns null when the resolved region, including the BEIJING fallback, has no entry in
     * regionEndpointMap.
     */
    public static String getEndPointByBucketName(String bucketName){
        String region=getBucketLocation(bucketName);
        return regionEndpointMap.get(region);
    }

	public static PreferenceService getPreferenceService() {
		return preferenceService;
	}
}
