/*
 * Applies a configuration reply to the shared AdManager singleton. Nothing changes unless the
 * reply has code 200 and a biz object. The limit intervals are copied first. Next, the suppliers
 * array replaces all ad slots: each unit becomes an AdSlot whose agent is loaded by class name and
 * initialized, and refreshAds runs afterwards. Last, the positions array replaces the position
 * configs. An absent suppliers or positions array leaves that part of AdManager as it was, and a
 * JSONException stops parsing where it occurs while keeping the earlier steps applied.
 */
package com.obnorex.merge.action;

import android.text.TextUtils;

import com.obnorex.merge.adslot.AdSlot;
import com.obnorex.merge.adslot.PositionConfig;
import com.obnorex.merge.agent.CacheAdUtil;
import com.obnorex.merge.manager.AdManager;
import com.obnorex.merge.util.LogInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * action:20001
 * 广告配置结果
 */
public final class ConfigResponse extends ActionResponse {

  @Override
  public final void parseBody(String body) {
    if (!TextUtils.isEmpty(body)) {
      try {
        JSONObject json = new JSONObject(body);
        /**
         * 1.公共属性解析
         */
        actionId = json.optInt("actionId");
        code = json.optInt("code");
        msg = json.optString("msg");

        // Any other code, including the 0 that optInt gives when code is missing, leaves AdManager
        // untouched; msg is still stored.
        if (code == 200) {
          //2.获取业务结果集
          JSONObject biz = json.optJSONObject("biz");
          if (biz != null) {
            // optInt yields 0 for a missing key, so these fields are overwritten with 0 rather
            // than kept.
            AdManager.getInstance().status = biz.optInt("status");
            AdManager.getInstance().videoLimitInterval = biz.optInt("videoLimitInterval");
            AdManager.getInstance().interstitialLimitInterval = biz.optInt("interstitialLimitInterval");
            AdManager.getInstance().splashLimitInterval = biz.optInt("splashLimitInterval");
            int interval = biz.optInt("bannerUpdateInterval");
            // Clamps to a floor of 30: a configured 10 or an absent key (0) becomes 30, while 45
            // stays 45.
            if (interval < 30) {
              AdManager.getInstance().bannerUpdateInterval = 30;
            } else {
              AdManager.getInstance().bannerUpdateInterval = interval;
            }

            /**
             * 3.广告源解析
             */
            JSONArray supArray = biz.optJSONArray("suppliers");
            LogInfo.info("set ad soucrce:" + supArray);
            if (supArray != null) {
              // Slots are cleared only when a suppliers array exists, so a reply without one keeps
              // the previous slots.
              AdManager.getInstance().clearAdSlots();
              for (int i = 0; i < supArray.length(); i++) {
                // getJSONObject throws for a non-object entry and jumps to the outer catch: slots
                // added so far remain, refreshAds is skipped and positions are not parsed.
                JSONObject source = supArray.getJSONObject(i);
                String type = source.optString("type");
                String appId = source.optString("appid");
                String appKey = source.optString("appKey");

                //4.获取广告位数组
                JSONArray unitArray = source.optJSONArray("units");
                if (unitArray != null) {
                  for (int j = 0; j < unitArray.length(); j++) {
                    // Supplier-level type, appid and appKey are copied into every unit slot;
                    // appKey is stored in the slot's label.
                    AdSlot adSlot = new AdSlot();
                    adSlot.agentName = type;
                    adSlot.appId = appId;
                    adSlot.label = appKey;

                    JSONObject unitJson = unitArray.getJSONObject(j);
                    adSlot.type = unitJson.optString("unitType");
                    adSlot.codeId = unitJson.optString("unitId");
                    adSlot.adSid = unitJson.optString("adSid");
                    // Missing unit fields read as empty strings, and priority reads as 0.
                    adSlot.priority = unitJson.optInt("priority");
                    LogInfo.info("add source:" + adSlot);


                    //渠道匹配
                    try {
                      // Matching on the agent name is exact and case-sensitive. The class is
                      // loaded by its full name, so an agent not packaged in the build fails here
                      // at runtime. The same happens for a class without an accessible no-argument
                      // constructor, or one that is not a CacheAdUtil. The exception is printed
                      // and this block assigns no agent, and a name matching none of these strings
                      // assigns none either.
                      if ("GDT".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.gdt.CacheGDTUtil").newInstance();
                      } else if ("CSJ".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.csj.CacheCSJUtil").newInstance();
                      } else if ("CSJV".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.csj.CacheCSJVUtil").newInstance();
                      } else if ("CSJNative".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.csj.CacheCSJNativeUtil").newInstance();
                      } else if ("CSJMessage".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.csj.CacheCSJMsgUtil").newInstance();
                      } else if ("AdMob".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.admob.CacheAdmobUtil").newInstance();
                      } else if ("IronSource".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.ironsource.CacheIronSourceUtil")
                                .newInstance();
                      } else if ("Facebook".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.facebook.CacheFacebookUtil")
                                .newInstance();
                      } else if ("UnityAds".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.unity.CacheUnityUtil").newInstance();
                      } else if ("vivo".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.vivo.CacheVivoUtil").newInstance();
                      } else if ("vivoNative".equals(adSlot.agentName)) {
                        adSlot.cacheUtil =
                            (CacheAdUtil) Class.forName("com.obnorex.merge.agent.vivo.CacheVivoNativeUtil").newInstance();
                      }

                    } catch (Exception e) {
                      e.printStackTrace();
                    }

                    // Only a slot with an agent gets init; its JSON repeats appId, the appKey held
                    // in label, adSid and codeId.
                    if (null != adSlot.cacheUtil) {
                      //初始化
                      try {
                        JSONObject initInfo = new JSONObject();
                        initInfo.put("appId", adSlot.appId);
                        initInfo.put("appKey", adSlot.label);
                        initInfo.put("adSid", adSlot.adSid);
                        initInfo.put("codeId", adSlot.codeId);
                        adSlot.cacheUtil.init(initInfo);
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    }

                    // The slot is added even when no agent was assigned above.
                    AdManager.getInstance().adSlots.add(adSlot);
                  }
                }
              }
              // Called once after every supplier is processed, and before the position configs
              // below are replaced.
              AdManager.getInstance().refreshAds();
            }


            /**
             * 4.广告位配置
             */
            JSONArray posArray = biz.optJSONArray("positions");
            if (posArray != null) {
              // Like the slots, positions are cleared only when the positions array is present.
              AdManager.getInstance().positionConfigs.clear();
              for (int i = 0; i < posArray.length(); i++) {
                JSONObject position = posArray.getJSONObject(i);
                PositionConfig pos = new PositionConfig();
                pos.name = position.optString("name");

                JSONArray units = position.optJSONArray("unitTypes");
                // A missing unitTypes, suppliers or suppliersPercent array leaves that list empty.
                for (int j = 0; units != null && j < units.length(); j++) {
                  pos.unitTypes.add(units.getString(j));
                }

                JSONArray suppliers = position.optJSONArray("suppliers");
                for (int j = 0; suppliers != null && j < suppliers.length(); j++) {
                  pos.suppliers.add(suppliers.getString(j));
                }

                JSONArray supPercents = position.optJSONArray("suppliersPercent");
                for (int j = 0; supPercents != null && j < supPercents.length(); j++) {
                  pos.suppliersPercent.add(supPercents.getString(j));
                }

                // Numeric position settings default to 0, and params to an empty string, when
                // absent.
                pos.showModel = position.optInt("showModel");
                pos.delayTime = position.optInt("delayTime");
                pos.dayLimit = position.optInt("dayLimit");
                pos.invlLimit = position.optInt("invlLimit");
                pos.rate = position.optInt("rate");
                pos.style = position.optInt("style");
                pos.params = position.optString("params");
                AdManager.getInstance().positionConfigs.add(pos);
              }
            }
          }
        }
      } catch (JSONException e) {
        // Parsing stops here, and AdManager fields already written are not rolled back.
        e.printStackTrace();
      }
    }
  }
}
