/*
 * Connects script-side JSON options to the AMap navigation and offline-map SDKs. startAmapNavi
 * first checks location permission, starts background location if it is not already running, then
 * turns the start, via, end and vehicle options into AmapNaviParams and posts a NaviStartTask to
 * the main dispatcher. The offline-map functions all reach the SDK through
 * globalOfflineMapManager, which shares one OfflineMapManager. Until offlineMapLoaded is true,
 * callers' callbacks are queued in managerCBs instead of being run. The module-level variables
 * hold the only state these functions share.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.maps.offlinemap.OfflineMapCity
import com.amap.api.maps.offlinemap.OfflineMapManager
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.amap.api.navi.model.AMapCarInfo

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.toString

/**
 * 导航回调
 */
private var _naviCb: ((res: UTSJSONObject) -> Unit)? = null
private var isInLocation = false
/** 
 * 检查更新的回调
*/
var offlineMapCityHasNewVersionCB: ((res: UTSJSONObject) -> Unit)? = null

/**
 * Gate read by globalOfflineMapManager: while false, every offline request is queued instead of
 * run against the manager.
 */
var offlineMapLoaded = false;
/**
 * 全局地图离线下载
 */
var shareOfflineMapManager: OfflineMapManager? = null
/**
 * Callbacks waiting for the offline manager to finish loading, kept in arrival order.
 */
var managerCBs: UTSArray<(manager: OfflineMapManager) -> Unit> = UTSArray();

/**
 * The result reaches naviCb only through the stored _naviCb, so the latest call replaces the
 * callback of any earlier one.
 */
fun startAmapNavi(options: UTSJSONObject, naviCb: (res: UTSJSONObject) -> Unit) {
  console.log("传入的options:" + JSON.stringify(options))
  _naviCb = naviCb;
  checkAndRequestLocationPermissionInside(fun(res: UTSJSONObject) {
    /**
		 * 没有权限
		 */
    val errCode = res.getNumber("errCode")
    // An errCode of -1 from the permission check means location is not allowed; it is reported
    // through safeNaviCb and stops before any location or navigation work.
    if (errCode != null && errCode.toInt() == -1) {
      safeNaviCb(res);
      return;
    }
    // Location is started only when it is not already running, so repeated navigation calls do not
    // reconfigure the shared client.
    val isLocation = isInLocation();
    if (!isLocation) {
      val option = AMapLocationClientOption();
      option.setNeedAddress(false);
      globalNaviClient().setLocationOption(option);
      // 设置后台定位服务
      val notification = buildNotification("正在导航", 1);
      globalNaviClient().enableBackgroundLocation(20002, notification);
      globalNaviClient().startLocation();
    };
    // 构建起点
    var poiStart:Poi? = null;
    var poiEnd:Poi? = null;
    if (options["start"] != null) {
      console.log("options['start']是" + JSON.stringify(options["start"]));
      val start = options["start"]
      if ((start as UTSJSONObject).getNumber("lat") == null) {
        console.log("start缺少lat ，使用当前位置作为起点");
      } else {
        if (start.getNumber("lon") == null) {
          console.log("start缺少lon ，使用当前位置作为起点");
        } else {
          // Poi takes the name, then LatLng with latitude first, then poiId; {lat: 39.9, lon:
          // 116.4} becomes LatLng(39.9, 116.4).
          poiStart = Poi(getStrOfJson(start, "name"), LatLng(start.getNumber("lat")!!.toDouble(), start.getNumber("lon")!!.toDouble()), getStrOfJson(start, "poiId"));
        }
      }
    } else {
      console.log("未传入起点，以当前位置为起点导航");
    }
    // 构建途径点，最多3个
    val pois:UTSArray<Poi> = UTSArray<Poi>();
    if (options["via"] != null) {
      console.log("options['via']是" + JSON.stringify(options["via"]));
      val via = options.getArray("via") as UTSArray<Any>;
      for (idx in 0 until via.length.toInt() step 1) {
        if (idx > 2) {
          console.log("只允许传入最多3个途经点");
          return;
        }
        val item = via[idx];
        // An entry missing lat or lon is dropped and the rest keep their order, so via [a, {no
        // lat}, c] yields pois [a, c].
        if ((item as UTSJSONObject).getNumber("lat") == null) {
          console.log("第" + (idx + 1).toString(10) + "个途经点缺少lat ，抛弃");
          continue;
        }
        if (item.getNumber("lon") == null) {
          console.log("第" + (idx + 1).toString(10) + "个途经点缺少lon ，抛弃");
          continue;
        }
        console.log("组装第" + (idx + 1).toString(10) + "个终点");
        // A one-element array is spread into push, so each valid entry adds exactly one Poi.
        val p = arrayOf<Poi>(Poi(getStrOfJson(item, "name"), LatLng(item.getNumber("lat")!!.toDouble(), item.getNumber("lon")!!.toDouble()), getStrOfJson(item, "poiId")));
        pois.push(*p);
      }
    } else {
      console.log("未传入途径点");
    };
    // 构建终点
    if (options.get("end") != null) {
      console.log("options['end']是" + JSON.stringify(options["end"]));
      val end = options["end"];
      if ((end as UTSJSONObject).getNumber("lat") == null) {
        console.log("end缺少lat ，无法开始导航");
      } else if (end.getNumber("lon") == null) {
        console.log("end缺少lon ，无法开始导航");
      } else {
        console.log("组装终点");
        poiEnd = Poi(getStrOfJson(end, "name"), LatLng(end.getNumber("lat")!!.toDouble(), end.getNumber("lon")!!.toDouble()), getStrOfJson(end, "poiId"));
      }
    } else {
      console.log("未传入终点，导航失败");
      return;
    };
    // 驾车导航
    var naviType = AmapNaviType.DRIVER;
    if (options["naviType"] == "ride") {
      naviType = AmapNaviType.RIDE;
      console.log("开启骑行导航");
    } else if (options["naviType"] == "walk") {
      naviType = AmapNaviType.WALK;
      console.log("开启步行导航");
    } else if (options["naviType"] == "moto") {
      naviType = AmapNaviType.MOTORCYCLE;
      console.log("开启摩托车导航");
    } else {
      console.log("开启驾车导航");
    };
    // 是否直接开始导航
    var pageType = AmapPageType.ROUTE;
    if (options["startNaviDirectly"] != null) {
      console.log("options['startNaviDirectly']是" + options["startNaviDirectly"].toString(10) + " ");
      if (options["startNaviDirectly"] == true) {
        console.log("设置直接导航");
        pageType = AmapPageType.NAVI;
      }
    };
    val params = AmapNaviParams(poiStart, pois, poiEnd, naviType, pageType);
    params.setCarDirectionMode(UTSAndroid.getAppContext(), 2);
    if (options["carInfo"] != null) {
      val carInfo = AMapCarInfo();
      console.log("options['carInfo']是" + JSON.stringify(options["carInfo"]));
      // Each vehicle field is copied only when its key is present, so absent keys keep
      // AMapCarInfo's own values.
      val carinfoJSON = options.getJSON("carInfo") as UTSJSONObject;
      if (carinfoJSON["plateNumber"] != null) carInfo.setCarNumber(carinfoJSON.getString("plateNumber")!!);
      if (carinfoJSON["type"] != null) carInfo.setCarType(carinfoJSON.getString("type")!!);
      if (carinfoJSON["size"] != null) carInfo.setVehicleSize(carinfoJSON.getString("size")!!);
      if (carinfoJSON["width"] != null) carInfo.setVehicleWidth(carinfoJSON.getString("width")!!);
      if (carinfoJSON["height"] != null) carInfo.setVehicleHeight(carinfoJSON.getString("height")!!);
      if (carinfoJSON["length"] != null) carInfo.setVehicleLength(carinfoJSON.getString("length")!!);
      if (carinfoJSON["load"] != null) carInfo.setVehicleLoad(carinfoJSON.getString("load")!!);
      if (carinfoJSON["weight"] != null) carInfo.setVehicleWeight(carinfoJSON.getString("weight")!!);
      if (carinfoJSON["axis"] != null) carInfo.setVehicleAxis(carinfoJSON.getString("axis")!!);
      if (carinfoJSON["restriction"] != null) carInfo.setRestriction(carinfoJSON.getBoolean("restriction") as Boolean);
      if (carinfoJSON["loadSwitch"] != null) carInfo.setVehicleLoadSwitch(carinfoJSON.getBoolean("loadSwitch") as Boolean);
      params.setCarInfo(carInfo);
    };
    // Inner voice is on unless useGaodeTts is exactly false: absent gives true, false gives false,
    // and a non-boolean such as "no" makes getBoolean return null, which is not false, so true.
    val isUseDeviceTTS = options["useGaodeTts"] == null || options.getBoolean("useGaodeTts") != false;
    console.log("设置是否使用高德内置播报12：" + isUseDeviceTTS);
    params.setUseInnerVoice(isUseDeviceTTS);
    // broadcastType 1 maps to mode 1 and 2 maps to mode 3; any other number leaves the mode unset.
    if (options["broadcastType"] != null) {
      if (options.getNumber("broadcastType")!!.toInt() == 1) {
        params.setBroadcastMode(UTSAndroid.getAppContext(), 1);
      } else if (options.getNumber("broadcastType")!!.toInt() == 2) {
        params.setBroadcastMode(UTSAndroid.getAppContext(), 3);
      }
    };
    // Navigation is launched from the main dispatcher, not from the permission callback's thread.
    UTSAndroid.getDispatcher("main").async(NaviStartTask(params),null);
  });
}
/**
 * 离线获取城市列表
 */
fun offlineMapCities(cb1: (res: UTSJSONObject) -> Unit) {
  // Result shape is {list: [{name, adcode, jianpin, pinyin, size, completeCode}]}, one entry per
  // city the manager reports.
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    // 全国城市列表
    val list = mgr.getOfflineMapCityList();
    val array = UTSArray.fromNative<OfflineMapCity>(list);
    val res1_list = UTSArray<UTSJSONObject>();
    for (idx in 0 until array.length.toInt() step 1) {
      val item = array[idx];
      val offlineCity = UTSJSONObject()
      offlineCity.set("name", item.getCity())
      offlineCity.set("adcode", item.getAdcode())
      offlineCity.set("jianpin", item.getJianpin())
      offlineCity.set("pinyin", item.getPinyin())
      offlineCity.set("size", item.getSize())
      // 完成进度
      offlineCity.set("completeCode", item.getcompleteCode())
      res1_list.push(offlineCity);
    };
    val res_final = UTSJSONObject();
    res_final.set("list", res1_list);
    cb1(res_final);
  });
}
/**
 * 下载地图
 */
fun offlineMapDownloadCity(cityname: String) {
  console.log("下载:" + cityname);
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    // The nationwide overview map is looked up by province name, not city name; every other name
    // goes to downloadByCityName.
    if (cityname == "全国概要图") {
      mgr.downloadByProvinceName(cityname);
      return;
    };
    mgr.downloadByCityName(cityname);
  });
}
/**
 * 查询当前城市已下载完成的百分比
 */
fun offlineMapCityDownloadPercent(cityname: String, cb1: (res: UTSJSONObject) -> Unit) {
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    val obj = UTSJSONObject();
    // The nationwide overview is queried by province name, matching how it was downloaded.
    if (cityname == "全国概要图") {
      val item = mgr.getItemByProvinceName(cityname);
      if (item != null) {
        obj.set("percent", item.getcompleteCode());
      } else {
        // -1 marks a name the manager does not know, so callers can tell it apart from a real
        // progress of 0.
        obj.set("percent", -1);
      };
      cb1(obj);
      return;
    };
    val item = mgr.getItemByCityName(cityname);
    if (item != null) {
      obj.set("percent", item.getcompleteCode());
    } else {
      obj.set("percent", -1);
    };
    cb1(obj);
  });
}
/**
 * 单例模式使全局对象；未加载完成前回调先缓存
 */
fun globalOfflineMapManager(cb1: (baseCls: OfflineMapManager) -> Unit) {
  // Before loading finishes, the callback is only queued, not run, and the manager is built with
  // the download and loaded listeners.
  if (!offlineMapLoaded) {
    managerCBs.push(cb1);
    shareOfflineMapManager = OfflineMapManager(UTSAndroid.getAppContext(), PowOfflineMapDownloadListener());
    shareOfflineMapManager!!.setOnOfflineLoadedListener(PowOfflineLoadedListener());
    return;
  };
  // Once loaded, the callback runs at once, before this function returns, with the shared manager.
  cb1(shareOfflineMapManager!!);
}
