/*
 * Hosts an interactive map view inside a UTS component and exposes script-callable methods that
 * draw and remove markers, polylines, circles, polygons, heat maps and tile layers, move the
 * camera and toggle map controls. NVLoad creates the MapView and wires the marker click, marker
 * drag, camera, map click and screenshot listeners. NVBeforeUnload clears every cached shape,
 * detaches and releases those listeners and destroys the view, so it must run last. Each draw
 * method parses a JSON string and builds SDK options, then adds the object through runInMain and
 * records it in an id-keyed cache. The remove methods look the id up in that cache to reach the
 * live map object.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.Gradient
import com.amap.api.maps.model.HeatmapTileProvider
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.WeightedLatLng
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.parseFloat
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase

/**
 * Wraps MapView as the component's native element, which every method reaches through `$el`. The
 * script methods are declared with uiThread = false, and most of them pass their map changes to
 * runInMain. hideLogo, getCameraInfo, mapScreenshot and addMarkersWithHorizontalCallout use the
 * map directly, as does the projection work in the two screen point methods.
 */
open class PowAmapallComponent : UTSComponent<MapView> {

 /**
  * Holds the last value of the initlocation prop: longitude, then latitude, with an optional zoom
  * part. Storing it here does not move the map; the camera move happens in the `$watch` handler
  * that `$init` registers.
  */
 var initlocation:String = ""

 /**
  * Holds every marker added by addMarkers, addMarkersWithHorizontalCallout or addMoveAnimation.
  * Each entry is a Map with id, marker, info (the parsed JSON object) and, for animated markers
  * only, smooth. Ids are never checked for uniqueness, so find and some lookups take the first
  * match. This same array instance is handed to the click and drag listeners in NVLoad, and
  * removals splice or clear it in place rather than assigning a new array.
  */
 var markersCache: UTSArray<Map<String, Any>> = UTSArray()

 /**
  * Holds the entries pushed by drawPolyline, each with id, polyline and info. removePolyline and
  * removeAllPolylines need the stored Polyline object to take the line off the map.
  */
 private var polylinesCache: UTSArray<Map<String, Any>> = UTSArray()

  /**
   * Holds the entries pushed by drawCircle, each with id, circle and info. A repeated id adds a
   * second entry, and removeCircle then removes only the first match.
   */
  private var circlesCache: UTSArray<Map<String, Any>> = UTSArray()

  /**
   * Holds the entries pushed by drawPolygon, each with id, polygon and info. removePolygon and
   * removeAllPolygons read them to reach the live Polygon.
   */
  private var polygonsCache: UTSArray<Map<String, Any>> = UTSArray()

  /**
   * Maps each tile overlay from addTileOverlay by its id. Because put is used, a second add with
   * the same id replaces the stored reference.
   */
  private var  tileOverlayCache: Map<String, TileOverlay> = Map<String, TileOverlay>()

    /**
     * Maps each heat map overlay from showHeatMap by its id. removeHeatMap reads it either for one
     * id or for all layers at once.
     */
    private var  heatMapLayers: Map<String, TileOverlay> = Map<String, TileOverlay>()

      // 定义一个变量来持有 MarkerClickListener 的实例
    private var markerClickListener: PowMarkerClickListener? = null
        // 定义一个变量来持有 MarkerDragListener 的实例
    private var markerDragListener: PowMarkerDragListener? = null

    // 定义一个变量来持有 cameraChangeListener 的实例

    private var cameraListener: PowCameraChangeListener? = null

    // 定义一个变量来持有 Amap onMapClick 的实例

    private var amapClickListener: PowAmapClickListener? = null

/**
 * Does no work of its own. The map view is only created later in NVLoad, which needs
 * `$androidContext`.
 */
constructor(
            instance: UniSDKInstance,
            parent: AbsVContainer<*>,
            componentData: AbsComponentData<*>
        ) : super(
            instance,
            parent,
            componentData
        ) {

        }

   /**
    * Builds the native view. onCreate(null) runs before getMap so that a map object exists to
    * attach listeners to. onResume is called at the end to put the view into its running state,
    * and it pairs with the onDestroy call in NVBeforeUnload.
    */
   override fun NVLoad(): MapView {
        // The double-bang throws if the component has no Android context at load time.
        val context = this.`$androidContext`!!
        var mapView = MapView(context)
        mapView.onCreate(null)
        val aMap = mapView.getMap()

        // The click listener is given this component and the shared markersCache. The markersCache
        // property is then given the same instance again after the listener is registered, and the drag
        // listener below follows the same pattern.
        markerClickListener = PowMarkerClickListener(this, markersCache)
        // 将 MarkerClickListener 添加到 AMap 实例
        aMap.setOnMarkerClickListener(markerClickListener!!)
        // 设置缓存
        markerClickListener!!.markersCache = markersCache

        // 创建 MarkerDragListener 并设置缓存
        markerDragListener = PowMarkerDragListener(this, markersCache)
        // 将 MarkerDragListener 添加到 AMap 实例
        aMap.setOnMarkerDragListener(markerDragListener!!)
        // 设置缓存
        markerDragListener!!.markersCache = markersCache


        // 初始化 cameraChangeListener
        cameraListener = PowCameraChangeListener(this)
        // 将 cameraChangeListener 添加到 AMap 实例
        aMap.addOnCameraChangeListener(cameraListener)


        // 初始化 amap onMapclick Listenter
        amapClickListener = PowAmapClickListener(this)
         // 将 amap onMapclick Listenter 添加到 AMap 实例
        aMap.setOnMapClickListener(amapClickListener)

        // 初始化 onMapScreenshotListener
        val onMapScreenshotListener = PowOnMapScreenShotListener(this)
        // The screenshot listener is stored but not registered with the map here. mapScreenshot
        // passes it to getMapScreenShot on each request, and NVBeforeUnload releases it.
        screenshotListener = onMapScreenshotListener
        // 手动调用mapView的生命周期
        mapView.onResume()
        return mapView
    }


    override fun NVLayouted() {
    }


    /**
     * Returns the proposed size unchanged, so the map takes whatever box the page layout gives it.
     */
    override fun NVMeasure(size: UTSSize): UTSSize? {
        return size;
    }

    override fun NVBeforeLoad() {
    }

    override fun NVLoaded() {
    }

    override fun NVUnloaded() {
    }

    override fun created() {
    }

    override fun unmounted() {
    }


    /**
     * Tears down in roughly the reverse order of NVLoad. Cached markers, polylines, circles and
     * polygons are removed first. Each listener is then detached where possible, told to release
     * the component and nulled, so none of them keeps a reference to this component afterwards.
     * onDestroy comes last because the detach calls above still read the map through `$el`.
     */
    override fun NVBeforeUnload() {
        //移除所有点
        removeAllMarkers()
        //移除所有折线
        removeAllPolylines()
        //移除所有圆形
        removeAllCircles()
        //移除所有多边形
        removeAllPolygons()
        //取消各种监听
        if (`$el` != null && markerClickListener != null) {
            // Only the click and drag listeners are removed from the map explicitly. The camera,
            // map click and screenshot listeners are only released and dropped.
            `$el`!!.getMap().removeOnMarkerClickListener(markerClickListener)
        }
        // releaseComponent runs even when `$el` is null, so the listener lets go of this component
        // in either case.
        markerClickListener?.releaseComponent()
        markerClickListener = null

        if (`$el` != null && markerDragListener != null) {
            `$el`!!.getMap().removeOnMarkerDragListener(markerDragListener)
        }
        markerDragListener?.releaseComponent()
        markerDragListener = null
        // 释放
        cameraListener?.releaseComponent()
        cameraListener = null

        // 释放
        amapClickListener?.releaseComponent()
        amapClickListener = null

        // 释放
        screenshotListener?.releaseComponent()
        screenshotListener = null

        // `$el` must still be set here; otherwise the double-bang throws before the map is
        // destroyed.
        `$el`!!.onDestroy()
    }

    /**
     * Registers the watcher that turns initlocation into a camera move. For example, 116.4,39.9
     * moves the centre to LatLng(39.9, 116.4) at the current zoom, while 116.4,39.9,12 also sets
     * zoom 12 through newLatLngZoom. The first part is always the longitude and the second the
     * latitude, which is the reverse of LatLng's argument order.
     */
    override fun `$init`() {
        // initlocation 格式为 "经度,纬度[,缩放级别]"
        this.`$watch`("initlocation", fun(newValue: String, oldValue: String) {
            val lng = newValue.split(",")[0].toDouble()
            val lat = newValue.split(",")[1].toDouble()
            // More than two parts selects the zoom branch. Any parts after the third are ignored.
            if (newValue.split(",").length.toInt() > 2) {
                val zoom = newValue.split(",")[2].toFloat()
                val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), zoom)
                `$el`!!.map.moveCamera(update)
                // Returns early so that the plain centre move below does not run after the zoomed
                // move.
                return
            }
            // Only the centre changes here; zoom, tilt and bearing keep their current values.
            val update = CameraUpdateFactory.newLatLng(LatLng(lat, lng))
            `$el`!!.map.moveCamera(update)
        })
    }

    /**
     * Prop setter for initlocation. It stores the string and dispatches it to the `$watch` handler
     * from `$init`, which performs the camera move; the field alone would not move the map.
     */
    @WXComponentProp(name = "initlocation")
    fun componentSetInitlocation(value: String) {
        this.initlocation = value
        this.`$componentWatchDispatch`("initlocation", value)
    }


    /**
     * Requests a screenshot of the map. The image arrives later in the listener stored by NVLoad,
     * not as a return value. After NVBeforeUnload that field is null.
     */
    @JSMethod(uiThread = false)
    fun mapScreenshot() {
        // 获取地图视图
        `$el`!!.map.getMapScreenShot(screenshotListener)
    }

    /**
     * 设置定位蓝点大头图
     */
    @JSMethod(uiThread = false)
    fun setMyLocationIcon(params: String) {
        // params is a JSON string with optional icon and iconBase64 keys. A string that does not
        // parse gives null, and the call then does nothing.
        var jsonParams = JSON.parseObject(params)
        if(jsonParams == null){
            return
        }
        // 将 aMap 赋值给新的不可空变量
        val aMap = `$el`!!.map
        val icon =jsonParams.getString("icon")
        val iconBase64 =jsonParams.getString("iconBase64")
        // The current style's location type is read first. Both branches build a new
        // MyLocationStyle, and without this value the new style would lose the existing follow or
        // rotate mode.
        val myLocationStyle = aMap.myLocationStyle
        val myLocationType = myLocationStyle.myLocationType
        
        // When neither icon key is given, a style without a custom icon is rebuilt with a 2000 ms
        // interval and the saved type, and location display is switched on.
        if(icon == null && iconBase64 == null){
            // 设置此项，不然会部分场景失效（关闭、绘制线路），gps信号强弱显示动画取决于此参数
            val myLocationStyle: MyLocationStyle = MyLocationStyle() //初始化定位蓝点样式类
            myLocationStyle.interval(2000)
            myLocationStyle.myLocationType(myLocationType)
            aMap!!.setMyLocationStyle(myLocationStyle) //设置定位蓝点的Style
            aMap!!.isMyLocationEnabled = true
            return
        }
        
        // 异步处理base64和url
        bitmapDescriptorFromUrlOrBase64(icon, iconBase64) { descriptor ->
            val style = MyLocationStyle()
            // The callback builds a fresh style with the saved type and the loaded descriptor. No
            // interval is set on this path.
            style.myLocationType(myLocationType)
            style.myLocationIcon(descriptor)
            aMap.setMyLocationStyle(style)
            aMap.isMyLocationEnabled = true
        }
        

    }
    /**
     * 切换语言
     */
    @JSMethod(uiThread = false)
    fun changeLanguage(params: String) {
        // Only a parsable object with a non-null switchToLanguage changes the map language.
        val obj = JSON.parseObject(params)
        if (obj == null) {
            return
        }
        val switchToLanguage = obj.getString("switchToLanguage")
        if (switchToLanguage == null) {
            return
        }
        val aMap = `$el`!!.map
        // Only the exact value 中 selects zh_cn. Any other value switches the map to en.
        if(switchToLanguage == "中"){
            aMap!!.setMapLanguage("zh_cn")
        }else{
            aMap!!.setMapLanguage("en")
        }
        
    }

    /**
      * 添加移动动画
      */
    @JSMethod(uiThread = false)
    fun addMoveAnimation(params: String) {
        // Animates a marker along a list of points. params needs id, points (strings of the form
        // lng,lat) and duration. anchor, removeMarkerWhenFinish, icon, iconBase64, iconWidth and
        // iconHeight are optional. If markersCache already holds this id, the MovingPointOverlay
        // stored under smooth is reused. Otherwise a marker is created at the first point, cached
        // together with its new overlay, and then started.
        val paramsObj = JSON.parseObject(params)
        if(paramsObj == null){
            return
        }
        val id = paramsObj.getString("id")
        if(id == null){
            return
        }
        // The cast assumes every point is a string; each one is later split on a comma.
        val points = paramsObj.getArray("points") as UTSArray<String>
        if(points == null){
            return
        }
        // duration is required. It is truncated with toInt when the move starts, so 2.9 becomes 2.
        val duration = paramsObj.getNumber("duration")
        if(duration == null){
            return
        }
        val anchor = paramsObj.getString("anchor")
        val removeMarkerWhenFinish = paramsObj.getBoolean("removeMarkerWhenFinish")
        // The cache lookup, the parsing and the marker creation all go through runInMain, the same
        // way every other marker method reaches markersCache.
        runInMain{
            val cachedEntry: Map<String, Any>? = markersCache.find({ it["id"] == id })
            val latLngs: UTSArray<LatLng> = UTSArray()
            // Each string is split on the comma and both halves are trimmed before parsing. For
            // example, 116.40, 39.90 gives LatLng(39.90, 116.40), even with the space after the
            // comma.
            for(indexpoint in 0 until points.length.toInt()){
                // 解析经度和纬度
                val lng = parseFloat(points[indexpoint].split( ",")[0].trim())
                val lat = parseFloat(points[indexpoint].split( ",")[1].trim())
                latLngs.push(LatLng(lat.toDouble(), lng.toDouble()))
            }

            // 按轨迹点和时长开始平滑移动，结束时按需移除标记
            val startMoveAnimation = { smoothMarker: MovingPointOverlay ->
                smoothMarker.setPoints(latLngs)
                smoothMarker.setTotalDuration(duration.toInt())
                smoothMarker.setMoveListener(object : MovingPointOverlay.MoveListener {
                    // Once the distance passed to move is zero or below and removeMarkerWhenFinish
                    // is true, the marker is removed and its cache entry is spliced out. The entry
                    // is found by a fresh lookup, because other calls may have spliced
                    // markersCache while the animation ran.
                    override fun move(distance: Double) {
                        if (distance <= 0 && removeMarkerWhenFinish == true) {
                            runInMain {
                                smoothMarker.removeMarker()
                                val cached = markersCache.find({ it["id"] == id })
                                if (cached != null) {
                                    markersCache.splice(markersCache.indexOf(cached), 1)
                                }
                            }
                        }
                    }
                })
                smoothMarker.startSmoothMove()
            }

            // A marker is only created on this path. A reused entry keeps its current icon and
            // anchor and receives only the new points and duration.
            if(cachedEntry ==  null){
                val options = MarkerOptions().position(latLngs.get(0))
                val aMap = `$el`!!.map

                // 添加标记并缓存，随后开始移动
                val addIconFun = {
                    if (anchor == "center") {
                        // An anchor of center puts the icon's middle on the coordinate. Any other
                        // anchor value keeps the SDK's default anchor.
                        options.anchor(0.5f, 0.5f)
                    }
                    val marker = aMap.addMarker(options)
                    val smoothMarker = MovingPointOverlay(aMap, marker)
                    val markerData = Map<String, Any>()
                    markerData.set("id", id)
                    markerData.set("marker", marker)
                    markerData.set("info", paramsObj)
                    markerData.set("smooth", smoothMarker)
                    markersCache.push(markerData)
                    startMoveAnimation(smoothMarker)
                }

                val iconUrl = paramsObj.getString("icon")
                val iconBase64  = paramsObj.getString("iconBase64")
                // Icon sources are tried in order: a decodable iconBase64 first, then an icon URL
                // starting with http. Otherwise the marker uses the SDK's default image.
                val bitmap : Bitmap?


                if (iconBase64 != null) {
                    bitmap = powuts.base64ToBitmap(iconBase64)
                }else {
                    bitmap = null
                }

                val iconWidth = paramsObj.getNumber("iconWidth")
                val iconHeight = paramsObj.getNumber("iconHeight")


                // iconWidth and iconHeight are not applied on this path; the decoded bitmap is
                // used at its own size.
                if (bitmap != null) {
                     // 优先使用本地base64
                    options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    runInMain{
                        addIconFun()
                    }
                } else if (iconUrl != null && iconUrl.startsWith("http")) {

                    // The network image is fetched and decoded on the io dispatcher. It is scaled
                    // only when both iconWidth and iconHeight are present, so 48 and 48 give a 48
                    // by 48 pixel bitmap. If downloading or decoding yields null, the marker is
                    // still added, with the default image.
                    if (iconUrl.startsWith("http")) {
                        // 网络图片：异步加载再添加
                        UTSAndroid.getDispatcher("io").async({ _ ->
                            var iconBitmap = powuts.downloadBitmap(iconUrl)
                            if (iconBitmap != null) {
                                if (iconWidth != null && iconHeight != null) {
                                    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth.toInt(), iconHeight.toInt(), true)
                                }
                                options.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                            }
                            runInMain{
                                addIconFun()
                            }
                        }, null)
                    }


                } else {
                    
                    runInMain{
                        addIconFun()
                    }
                }

                
            }else{
                // Reuses the existing overlay; a marker added by another method gets one now.
                val smoothMarker = cachedEntry.get("smooth") as MovingPointOverlay?
                    ?: MovingPointOverlay(`$el`!!.map, cachedEntry.get("marker") as Marker).also { cachedEntry.set("smooth", it) }
                // 执行平滑移动操作
                startMoveAnimation(smoothMarker)

            }


        }
      



    }
    /**
      * 设置地图类型
      */
    @JSMethod(uiThread = false)
    fun setMapType(params: String) {
        val obj = JSON.parseObject(params)
        if(obj == null){
            return
        }
        val mapTypeString = obj.getString("mapType")
        if(mapTypeString == null){
            return
        }
        val aMap = `$el`!!.map

        // mapType is lowercased before matching, so Satellite and SATELLITE both select the
        // satellite type. A name outside the six listed matches no branch and leaves the map type
        // unchanged.
        when (mapTypeString.toLowerCase()) {
            "normal" -> {
                aMap.setMapType(AMap.MAP_TYPE_NORMAL)
            }
            "navi" -> {
                aMap.setMapType(AMap.MAP_TYPE_NAVI)
            }
            "satellite" -> {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE)
            }
            "night" -> {
                aMap.setMapType(AMap.MAP_TYPE_NIGHT)
            }
            "bus" -> {
                aMap.setMapType(AMap.MAP_TYPE_BUS)
            }
            "navinight" -> {
                aMap.setMapType(AMap.MAP_TYPE_NAVI_NIGHT)
            }
        }
        
    }

    /**
    * 设置地图加载的自定义地图样式。
    */
    @JSMethod(uiThread = false)
    fun setCustomMapStyle(params: String){
        val obj = JSON.parseObject(params);
        if(obj == null){
            return
        }
        // enable defaults to true and is only overridden when the key is present. The double-bang
        // then expects that value to be a boolean.
        var enable = true
        if(obj != null && obj.get("enable") != null ){
            enable = obj.getBoolean("enable")!!
        }
        var styleId = obj.getString("styleId");
        if(styleId != null && styleId.length == 0){
            styleId = null
        }
        // Each file key has a fallback: styleDataPath falls back to styleData, and the extra and
        // texture keys work the same way. Empty strings are then cleared to null. For example, an
        // empty styleDataPath together with a set styleData stays the empty string, so the
        // fallback is skipped, and the value is then cleared to null.
        var styleDataPath = obj.getString("styleDataPath");
        if(styleDataPath == null){
            styleDataPath = obj.getString("styleData")
        }
        if(styleDataPath != null && styleDataPath.length == 0){
            styleDataPath = null
        }
        var styleExtraPath = obj.getString("styleExtraPath");
        if(styleExtraPath == null){
            styleExtraPath = obj.getString("styleExtraData")
        }
        if(styleExtraPath != null && styleExtraPath.length == 0){
            styleExtraPath = null
        }
        var styleTexturePath = obj.getString("styleTexturePath");
        if(styleTexturePath == null){
            styleTexturePath = obj.getString("styleTextureData")
        }
        if(styleTexturePath != null && styleTexturePath.length == 0){
            styleTexturePath = null
        }
        // Returns before touching the map when no style id or file is left. An enable flag on its
        // own therefore changes nothing.
        if(styleId == null && styleDataPath == null && styleExtraPath ==  null && styleTexturePath == null){
            return
        }
        // The options carry only the values that survived the checks above, and setCustomMapStyle
        // applies them in one step.
        runInMain{
            val aMap = `$el`!!.map


            // 创建CustomMapStyleOptions对象
            val customMapStyleOptions = CustomMapStyleOptions()

            // 设置是否启用自定义地图样式
            customMapStyleOptions.setEnable(enable)

            // 设置自定义地图样式的ID
            if(styleId != null){
                customMapStyleOptions.setStyleId(styleId)

            }


            // 设置自定义地图样式的数据文件路径
            if(styleDataPath != null){
                customMapStyleOptions.setStyleDataPath(styleDataPath)
            }


            // 设置自定义地图样式的额外数据文件路径
            if(styleExtraPath != null){
                customMapStyleOptions.setStyleExtraPath(styleExtraPath)
            }

            // 设置自定义地图样式的纹理文件路径
            if(styleTexturePath != null){
                customMapStyleOptions.setStyleTexturePath(styleTexturePath)
            }

            // 将CustomMapStyleOptions应用到AMap上
            aMap!!.setCustomMapStyle(customMapStyleOptions)
        }
        
 }
    
    /**
    * 显示或隐藏比例尺。
    */
    @JSMethod(uiThread = false)
    fun showScaleSize(show:Boolean){
        // Shows or hides the scale control, passed to runInMain like the other UI setting
        // switches.
        runInMain{
            `$el`!!.map.uiSettings!!.setScaleControlsEnabled(show)
        }
    }
    
    /**
     * 该方法会根据给定的一组标记（markers）调整地图视图，确保所有传入的标记都显示在可见区域内。
     *  markers: 包含标记的id
     */
    @JSMethod(uiThread = false)
    fun setVisibleIncludeMarkers(params: String){
        // params carries markers, an array of objects with an id, plus optional paddingLeft,
        // paddingRight, paddingTop, paddingBottom and animated. Each id is looked up in
        // markersCache, and the matching marker's position is added to a LatLngBounds.Builder. Ids
        // with no cached marker are skipped silently. markers itself is required, and a missing
        // key makes the double-bang throw.
        val obj = JSON.parseObject(params)
        if(obj == null){
            return
        }
        // 设置四周边距
        var paddingLeft: Number? = obj.getNumber("paddingLeft")
        var paddingRight:Number? = obj.getNumber("paddingRight")
        var paddingTop:Number? = obj.getNumber("paddingTop")
        var paddingBottom: Number? = obj.getNumber("paddingBottom")
        val markers = obj.getArray("markers")!!

        var animated = obj.getBoolean("animated")
        if(animated == null){
            animated = false
        }

        val builder = LatLngBounds.Builder()

        for (i in 0 until markers.length.toInt()) {

             val markerObj = markers[i] as UTSJSONObject
             val findId = markerObj.getString("id")
             // 将缓存中匹配的标记位置加入可见范围
             markersCache.some({ item: Map<String, Any>, _: Number ->
                 if (item["id"] == findId) {
                     builder.include((item["marker"] as Marker).position)
                     true
                 } else {
                     false
                 }
             })
        }

        // Missing paddings become 0, which gives a tight fit to the marker bounds.
        if(paddingLeft == null){
            paddingLeft = 0
        }
        if(paddingRight == null){
            paddingRight = 0
        }
        if(paddingTop == null){
           paddingTop = 0
        }
        if(paddingBottom == null){
          paddingBottom = 0
        }
        runInMain {
            // Arguments go left, right, top, bottom. For example, paddings 20, 20, 40, 40 leave 20
            // pixels at the sides and 40 above and below the bounds.
            val update = CameraUpdateFactory.newLatLngBoundsRect(builder.build(), paddingLeft!!.toInt(), paddingRight!!.toInt(), paddingTop!!.toInt(), paddingBottom!!.toInt())
            // animated true moves the camera with animateCamera; otherwise moveCamera jumps
            // immediately.
            if (animated == true) {
                `$el`!!.map.animateCamera(update)
            } else {
                `$el`!!.map.moveCamera(update)
            }
        }

    }

   /**
    * 设置绘制圆形
    */
   @JSMethod(uiThread = false)
   fun drawCircle(params:String){
        // Draws a circle from id, lat, lng and radius, all of which are required. lineWidth,
        // fillColor, strokeColor and zIndex are optional. The colours go through Color.parseColor,
        // so each must be #RRGGBB, #AARRGGBB or a colour name. An invalid string throws before
        // anything is drawn.
        val obj = JSON.parseObject(params)
        if(obj == null){
            return
        }
        val id = obj.getString("id");
        if(id == null){
            return
        }

        val lat = obj.getNumber("lat");
        val lng = obj.getNumber("lng");
        val radius = obj.getNumber("radius");

        if(lat == null || lng == null || radius == null){
            return
        }

        val circleOptions = CircleOptions()
        circleOptions.center(LatLng(lat.toDouble(),lng.toDouble()));
        // radius is passed to the SDK as a double in meters.
        circleOptions.radius(radius.toDouble())
        // 设置线宽
        val lineWidth = obj.getNumber("lineWidth");

        if(lineWidth != null){
            circleOptions.strokeWidth(lineWidth.toFloat())
        }
        val fillColor = obj.getString("fillColor");
        if(fillColor != null){
            circleOptions.fillColor(Color.parseColor(fillColor))
        }
        val strokeColor = obj.getString("strokeColor");
        if(strokeColor != null){
            circleOptions.strokeColor(Color.parseColor(strokeColor))
        }
        val zIndex = obj.getNumber("zIndex");
        if(zIndex != null){
            circleOptions.zIndex(zIndex.toFloat())
        }

        // The circle is created and cached in the same runInMain block. The cache entry is the
        // only handle removeCircle and removeAllCircles have on the circle later.
        runInMain {
            // 向地图上添加圆
            val circle = `$el`!!.map.addCircle(circleOptions)
            
            // 将创建的圆添加到缓存
            val circleData = Map<String, Any>()
            circleData.set("id", id)
            circleData.set("circle", circle)
            circleData.set("info",obj)
            
            circlesCache.push(circleData)
        }
            
        

   }

  /**
    * 从地图上移除指定id的电子围栏。
  */

    @JSMethod(uiThread = false)
   fun removeCircle(params:String){
        val obj = JSON.parseObject(params);
        if(obj == null){
            return
        }
        val id = obj.getString("id");
        if(id == null){
            return
        }
        runInMain{
            // Scans circlesCache for the first entry with the id, removes that circle from the map
            // and records its position. The entry is spliced only after the loop ends.
            var index = -1 // 查找并移除指定ID的圆形
            for (i in 0 until circlesCache.length.toInt()) {
                val cachedItem = circlesCache[i]
                val cachedId = cachedItem["id"] as String
                if (cachedId == id) {
                    // 找到匹配的id，移除地图上的圆形
                    val circle = cachedItem["circle"] as Circle
                    circle.remove() // 移除地图上的圆形 // 从缓存中移除
                    index = i;
                    break
                }
            }

            // If no entry matched, index stays -1 and the cache is left unchanged.
            if(index != -1){
              circlesCache.splice(index,1)
            }
        }

   }

    @JSMethod(uiThread = false)
    fun removeAllCircles(){
       // Removes every cached circle from the map first, then empties circlesCache in place.
       runInMain{
           for (i in 0 until circlesCache.length.toInt()) {
               val circleData = circlesCache[i]
               val circle = circleData["circle"] as Circle
               circle.remove() // 移除地图上的圆形
           }
           circlesCache.clear() // 清空缓存
       }
    }

     /**
        * 在地图上绘制多边形。
     */
    @JSMethod(uiThread = false)
    fun drawPolygon(params: String){
        // params needs id and points, an array of lng,lat strings; for example, 116.4,39.9 becomes
        // LatLng(39.9, 116.4). lineWidth, strokeColor, fillColor and zIndex are optional. The
        // points are joined in array order to form the outline.
        val obj = JSON.parseObject(params) ?: return
        val id = obj.getString("id") ?: return
        // Parse coordinates array
        val coordinates = obj.getArray("points")!!
        val points = UTSArray<LatLng>()
    
        for (i in 0 until coordinates.length.toInt()) {
            val coord = coordinates[i] as String
            // Split the coordinate string by comma
            val parts = coord.split( ",")
            // 解析经度和纬度
            val lng = parseFloat(parts[0]).toDouble()
            val lat = parseFloat(parts[1]).toDouble()
            points.push(LatLng(lat, lng))
        }
    
        // Create PolygonOptions
        val polygonOptions = PolygonOptions().addAll(points)
    
        // Parse optional parameters
        obj.getNumber("lineWidth")?.let { polygonOptions.strokeWidth(it.toFloat()) }
        obj.getString("strokeColor")?.let { polygonOptions.strokeColor(Color.parseColor(it)) }
        obj.getString("fillColor")?.let { polygonOptions.fillColor(Color.parseColor(it)) }
        obj.getNumber("zIndex")?.let { polygonOptions.zIndex(it.toFloat()) }
    
        // Add polygon to map in UI thread
        runInMain {
            // The polygon is added and cached in the same runInMain block, so removePolygon can
            // find it by id.
            val polygon = `$el`!!.map.addPolygon(polygonOptions)
    
            // 将创建的多边形添加到缓存
            val polygonData = Map<String, Any>()
            polygonData.set("id", id)
            polygonData.set("polygon", polygon)
            polygonData.set("info",obj)
    
            polygonsCache.push(polygonData)
        }
    }
    
  /**
    * 从地图上移除指定id的多边形。
  */
 @JSMethod(uiThread = false)
 fun removePolygon(params: String){
    val obj = JSON.parseObject(params) ?: return
    val id = obj.getString("id") ?: return

    // Remove polygon from map in UI thread
    runInMain {
        // 查找并移除指定ID的多边形
        for (i in 0 until polygonsCache.length.toInt()) {
            val polygonData = polygonsCache[i]
            val cachedId = polygonData["id"] as String
            if (cachedId == id) {
                // 找到匹配的id，移除地图上的多边形
                val polygon = polygonData["polygon"] as Polygon
                polygon.remove()
                // Splicing inside the loop works only because break follows at once. Without the
                // break, the entry that moved into index i would be skipped.
                polygonsCache.splice(i,1)
                break
            }
        }
    
    }
 }

    
  /**
    * 从地图上移除所有多边形。
  */
  @JSMethod(uiThread = false)
    fun removeAllPolygons(){
    // Removes every cached polygon from the map, then clears polygonsCache in place.
    runInMain {

        for (i in 0 until polygonsCache.length.toInt()) {
            val polygonData = polygonsCache[i]
            val polygon = polygonData["polygon"] as Polygon
            polygon.remove() // 移除地图上的多边形
        }
        polygonsCache.clear()

    }
   }


  @JSMethod(uiThread = false)
  fun removeAllPolylines(){
    // Removes every cached polyline from the map, then clears polylinesCache in place.
    runInMain {

       for (i in 0 until polylinesCache.length.toInt()) {
        val polylineData = polylinesCache[i]
        val polyline = polylineData["polyline"] as Polyline
        polyline.remove() // 移除地图上的折线
       }
       polylinesCache.clear()

    }
  }

  /**
   * 	从地图上移除指定id的折线。
  */
  @JSMethod(uiThread = false)
  fun removePolyline(params:String){
        val paramsObj = JSON.parseObject(params)
        if(paramsObj == null){
            return
        }
        val id = paramsObj.getString("id")
        if(id == null){
            return
        }

        // Finds the first entry with the id, removes its polyline and splices it out after the
        // loop. An unknown id changes nothing.
        runInMain {
            // 查找并移除指定ID的折线
            var index = -1
            for (i in 0 until polylinesCache.length.toInt()) {
                val cachedItem = polylinesCache[i]
                val cachedId = cachedItem["id"] as String
                if (cachedId == id) {
                    // 找到匹配的id，移除地图上的折线
                    val polyline = cachedItem["polyline"] as Polyline
                    polyline.remove() // 移除地图上的折线 // 从缓存中移除
                    index = i;
                    break
                }
            }

            if(index != -1){
                polylinesCache.splice(index,1)
            }
        }
  }

  /**
  * 设置地图上绘制折线，地图上仅展示，实例销毁时清除。
  */
  @JSMethod(uiThread = false)
  fun drawPolyline(params:String){

    // params needs id and points, which are lng,lat strings in drawing order. width, color,
    // isDottedLine, texture (a base64 image) and zIndex are optional. The points are parsed the
    // same way as in drawPolygon, with longitude first.
    val paramsObj = JSON.parseObject(params)
    if(paramsObj == null){
    return
    }
    val id = paramsObj.getString("id")
    if(id == null){
    return
    }


    val points = paramsObj.getArray("points")!!
    var latLngs = UTSArray<LatLng>()

      for (i in 0 until points.length.toInt()) {
                 val element = points[i] as String
                // Split the coordinate string by comma
                 val parts = element.split(",")
                 // 解析经度和纬度
                 val lng = parseFloat(parts[0]).toDouble()
                 val lat = parseFloat(parts[1]).toDouble()
                 latLngs.push(LatLng(lat, lng))
        }
   

     // 创建折线选项
    val polylineOptions = PolylineOptions()
    polylineOptions.addAll(latLngs)
    paramsObj.getNumber("width")?.let { polylineOptions.width(it.toFloat()) }
    paramsObj.getString("color")?.let { polylineOptions.color(Color.parseColor(it)) }
    paramsObj.getBoolean("isDottedLine")?.let { polylineOptions.setDottedLine(it) }
    paramsObj.getString("texture")?.let{ 
        // A texture that decodes to null is ignored, and the line then keeps its plain colour.
        val bitmap = powuts.base64ToBitmap(it)  
        if(bitmap != null){
          polylineOptions.setCustomTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
    }
    paramsObj.getNumber("zIndex")?.let { polylineOptions.zIndex(it.toFloat()) }
    runInMain{
        val polyline = `$el`!!.map.addPolyline(polylineOptions)
        // 将创建的折线添加到缓存
        val polylineData = Map<String, Any>()
        polylineData.set("id", id)
        polylineData.set("polyline", polyline)
        polylineData.set("info",paramsObj)
        polylinesCache.push(polylineData)
    }
  }


/**
    * 设置地图的最大缩放级别和最小缩放级别。
    */
  @JSMethod(uiThread = false)
  fun setMinAndZoomLevel(params: String){
    // Either bound may be given alone; the call returns early only when both min and max are
    // missing. min is applied before max.
    val obj = JSON.parseObject(params);
    if(obj == null){
        return
    }

    val min = obj.getNumber("min");
    val max = obj.getNumber("max");

    if(max == null && min == null){
        return;
    }

    runInMain {
        val aMap = `$el`!!.map;
         if(min != null){
            aMap.setMinZoomLevel(min.toFloat())
         }
        if(max != null){
            aMap.setMaxZoomLevel(max.toFloat())
        }
    }
  }

   /**
    * 从地图上移除一组指定id的标记。
    */
  @JSMethod(uiThread = false)
 fun removeSomeMarkers(params:String){
     // params is a JSON array of objects with an id. For each object, some finds the first cached
     // entry with that id, removes its Marker and captures its position through the closure. For
     // example, cached ids a, b, c and the request [{id: b}] remove b at index 1 and leave a, c.
     val paramsObjArray = JSON.parseArray(params);
     if(paramsObjArray == null){
         return
     }
     runInMain {
         for(i in 0 until paramsObjArray.length.toInt()){
             // index is reset to -1 for every request entry, so an id that is not in the cache
             // leaves the cache alone.
             var index:Number = -1;
             val obj = paramsObjArray[i] as UTSJSONObject
             // 找到匹配的标记，从地图上移除并记录其下标
             markersCache.some({ item: Map<String, Any>, itemIndex: Number ->
                 if (item["id"] == obj.getString("id")) {
                     (item["marker"] as Marker).remove()
                     index = itemIndex
                     true
                 } else {
                     false
                 }
             })
             // The splice happens after some returns, so the array is never changed while some is
             // walking it.
             if(index != -1){
               markersCache.splice(index.toInt(),1)
             }
         }
     }
  }
  
  
   @JSMethod(uiThread = false)
    fun removeAllMarkers() {
        // Removes every cached marker from the map, then clears markersCache in place. The
        // instance handed to the listeners in NVLoad is emptied rather than replaced.
        runInMain {
            // 遍历缓存中的所有标记
            for (i in 0 until markersCache.length.toInt()) {
                val markerData = markersCache[i]
                val marker = markerData["marker"] as Marker
                marker.remove() // 移除地图上的标记
            }
            // 清空缓存
            markersCache.clear()
        }
    }
    


    /**
     * 移动标记位置，支持渲染
     */
    @JSMethod(uiThread = false)
    fun moveMarkerPosition(params: String) {
    
    // params is a JSON array of objects with id, lat, lng and an optional rotate.
    val paramsObjArray = JSON.parseArray(params);
        if(paramsObjArray == null){
            return
        }
        runInMain{
            for(i in 0 until paramsObjArray.length.toInt()){
                val obj = paramsObjArray[i] as UTSJSONObject
                val id = obj.getString("id")
                val lat = obj.getNumber("lat")
                val lng = obj.getNumber("lng")
                // Entries without an id, without coordinates or without a cached marker are
                // skipped with continue, so one bad entry does not stop the rest of the batch.
                if(id == null ){
                    continue
                }
                if(lat == null  || lng == null){
                    continue
                }
                val element = markersCache.find({it["id"] == id})
                if(element  ==  null){
                   continue
                }
                val marker = element["marker"] as Marker 
                // Only the position is set unconditionally; rotate changes the marker's angle only
                // when it is present.
                marker.setPosition(LatLng(lat.toDouble(),lng.toDouble()));
            
                val rotate= obj.getNumber("rotate")
                if(rotate != null){
                    marker.setRotateAngle(rotate.toFloat()) 
                }
        
                 // The cached info object is updated as well. Later readers of info, such as the
                 // listeners given markersCache, then see the moved position instead of the
                 // original one.
                 val info = element["info"] as UTSJSONObject
                 info.set("lat", lat)
                 info.set("lng", lng)
                 if(rotate != null){
                     info.set("rotate", rotate)
                  }
            }
        }
    }

    /**
    * 在地图上添加带有水平标注的标记点。
    */
    @JSMethod(uiThread = false)
    fun addMarkersWithHorizontalCallout(params:String) {
        // 解析传入的 JSON 数组
        val array = JSON.parseArray(params) ?: return
    
        // 遍历数组中的每个标记数据
        for (i in 0 until array.length.toInt()) {
            // Builds each marker icon from a horizontal LinearLayout. The left part is a height by
            // height square holding either a base64 image or a bordered text box. A 10 pixel
            // spacer follows, then the right text label, and fromView turns the whole layout into
            // the icon bitmap. lat, lng, id and height are required. A missing one returns from
            // the whole call, so earlier markers stay added and later entries are skipped.
            val obj = array[i] as UTSJSONObject
            var leftTitle = obj.getString("leftTitle")
            var rightTitle = obj.getString("rightTitle")
            val lat = obj.getNumber("lat") ?: return
            val lng = obj.getNumber("lng") ?: return
            val id = obj.getString("id") ?: return
            val height = obj.getNumber("height") ?: return
            val leftTitleBase64 = obj.getString("leftTitleBase64")
    
            if(leftTitle == null){
                leftTitle = ""
            }

            if(rightTitle == null){
                rightTitle = ""
            }
    
            val latLng = LatLng(lat.toDouble(), lng.toDouble())
            // leftTitle and rightTitle also become the marker's title and snippet, and both
            // default to empty strings.
            val markerOptions = MarkerOptions().position(latLng).title(leftTitle).snippet(rightTitle)
    
            // 设置可选属性
            obj.getNumber("zIndex")?.let { markerOptions.zIndex(it.toFloat()) }

            // 获取地图实例
            val map = `$el`!!.map

            // 创建自定义布局
            val dynamicLayout = LinearLayout( UTSAndroid.uniActivity!!)
            dynamicLayout.gravity = Gravity.CENTER_VERTICAL
    
            // 创建左视图（标题视图）
            if (leftTitleBase64 != null) {
                // An iconBase64 value that cannot be decoded also ends the whole call at this
                // point.
                val leftBitmap = powuts.base64ToBitmap(leftTitleBase64) ?: return
                // The image is scaled to a height by height square without keeping its aspect
                // ratio. For example, with height 40 a 64 by 32 image becomes 40 by 40.
                val scaledBitmap = Bitmap.createScaledBitmap(leftBitmap, height.toInt(), height.toInt(), true)
                val leftImageView = ImageView( UTSAndroid.uniActivity!!)

                leftImageView.setImageBitmap(scaledBitmap)
                dynamicLayout.addView(leftImageView)
    
            } else {
                val leftView =  TextView( UTSAndroid.uniActivity!!)
                dynamicLayout.addView(leftView)
                dynamicLayout.orientation = LinearLayout.HORIZONTAL
                leftView.text = leftTitle
                // The text box gets the same height by height size as the image variant, so the
                // anchor calculation below holds for both.
                leftView.height = height.toInt()
                leftView.width = height.toInt()
    
                // 设置字体颜色和大小
                obj.getString("leftFontColor")?.let { leftView.setTextColor(Color.parseColor(it)) }
                // Setting textSize this way treats the value as scaled pixels (sp).
                obj.getNumber("leftFontSize")?.let { leftView.textSize = it.toFloat() }
    
                leftView.gravity = Gravity.CENTER
                leftView.textAlignment = View.TEXT_ALIGNMENT_CENTER
    
                // 设置背景和边框
                val drawable = GradientDrawable()
                drawable.shape = GradientDrawable.RECTANGLE
    
                obj.getNumber("leftBorderRadius")?.let { drawable.cornerRadius = it.toFloat() }
    
                val leftBorderWidth = obj.getNumber("leftBorderWidth")
                val leftBorderColor = obj.getString("leftBorderColor")
                val leftBgColor = obj.getString("leftBgColor")
                val padding = obj.getNumber("padding")
    
                // A border is drawn only when both leftBorderWidth and leftBorderColor are given.
                // The width is truncated to whole pixels.
                leftBorderWidth?.let {
                    leftBorderColor?.let { color ->
                        drawable.setStroke(it.toInt(), Color.parseColor(color))
                    }
                }
    
                leftBgColor?.let { drawable.setColor(Color.parseColor(it)) }
    
                ViewCompat.setBackground(leftView, drawable)
    
                // 设置内边距
                padding?.let {
                    leftView.setPadding(it.toInt(), it.toInt(), it.toInt(), it.toInt())
                }
            }

            //添加一个间隔占位符
            val spacer = View( UTSAndroid.uniActivity!!)
            // This 10 pixel spacer width is the same 10 that is added to totalWidth below.
            // Changing one without the other shifts the anchor off the left square.
            spacer.layoutParams = LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT); // 设置间隔宽度
            dynamicLayout.addView(spacer)
    
            // 创建右视图（内容视图）
            val rightView = TextView( UTSAndroid.uniActivity!!)
            dynamicLayout.addView(rightView)
            rightView.gravity = Gravity.CENTER_VERTICAL
            rightView.text = rightTitle
    
            // 设置字体颜色和大小
            obj.getString("rightFontColor")?.let { rightView.setTextColor(Color.parseColor(it)) }
            val rightFontSize = obj.getNumber("rightFontSize")
            rightFontSize?.let { rightView.textSize = it.toFloat() }
            rightView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    
            // 设置背景和边框
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.RECTANGLE
            obj.getNumber("rightBorderRadius")?.let { drawable.cornerRadius = it.toFloat() }
            val rightBgColor = obj.getString("rightBgColor")
            val rightBgTextPadding = obj.getNumber("rightBgTextPadding")
            rightBgColor?.let { drawable.setColor(Color.parseColor(it)) }
            ViewCompat.setBackground(rightView, drawable)

            rightBgTextPadding?.let {
                 rightView.setPadding(it.toInt(), it.toInt(), it.toInt(), it.toInt())
            }

            // needShadow true sets elevation and translationZ to 20 on the right label only.
            obj.getBoolean("needShadow")?.let {
                if(it == true){
                    rightView.elevation =  20f
                    rightView.translationZ = 20f
                }
                }

            // 将自定义布局设置为标记图标
            
            markerOptions.icon(BitmapDescriptorFactory.fromView(dynamicLayout))


            // The anchor needs the right text's pixel width before the marker exists.
            // rightFontSize was applied in sp, so it is multiplied by scaledDensity to get pixels;
            // for example, 14 sp at a scaledDensity of 3 gives 42 px.
            val scaledDensity = UTSAndroid.uniActivity!!.resources.displayMetrics.scaledDensity
            // 未传右侧字号时使用文本视图当前的字号（已为像素值）
            val fontSizePx = if (rightFontSize != null) rightFontSize.toFloat() * scaledDensity else rightView.textSize

            // 计算文本总宽度
            val paint = Paint()
            paint.setTextSize(fontSizePx)
            paint.setTypeface(Typeface.DEFAULT)

            val rightTextWidth = paint.measureText(rightTitle)

            // For example, height 40, the 10 pixel spacer and a measured text width of 60 give a
            // totalWidth of 110. The horizontal anchor is then 20 / 110, about 0.18, which places
            // the coordinate under the centre of the left square.
            val totalWidth =   height.toFloat() + 10 +rightTextWidth // 包含边距

            markerOptions.anchor(
                height.toFloat()/2f/totalWidth,  // 水平锚点：固定宽度中心点
                0.5f  // 垂直锚点：不变
            )

            // 在地图上添加标记
            val marker = map.addMarker(markerOptions)
    
            // 创建一个 Map 对象用于存储标记数据
            val markerData = Map<String, Any>()
            // Cached like the other markers, with the full parsed object as info.
            markerData.set("id", id)
            markerData.set("marker", marker)
            markerData.set("info",obj)
    
            // 将标记数据添加到缓存中
            markersCache.push(markerData)
        }
    }
    
   
    /**
     * 在地图上添加多个标记点
     */
    @JSMethod(uiThread = false)
    fun addMarkers(params:String) {
        // 解析传入的 JSON 数组
        val array = JSON.parseArray(params) ?: return
    
        // 遍历数组中的每个标记数据
        for (i in 0 until array.length.toInt()) {
            // Each entry needs title, lat, lng and id. A missing one returns from the whole call
            // and leaves the markers from earlier entries in place. subtitle defaults to an empty
            // string and anchor to center, so a marker is centred unless another anchor string is
            // given; that string then keeps the SDK's default anchor.
            val obj = array[i] as UTSJSONObject
            val title = obj.getString("title") ?: return
            var subtitle = obj.getString("subtitle")
            val lat = obj.getNumber("lat") ?: return
            val lng = obj.getNumber("lng") ?: return
            val id = obj.getString("id") ?: return
            var anchor =  obj.getString("anchor")

            if(subtitle == null){
                subtitle = ""
            }
           if(anchor == null){
                anchor = "center"
            }
    
            val position = LatLng(lat.toDouble(), lng.toDouble())
            val markerOptions = MarkerOptions().position(position).title(title).snippet(subtitle)
            
            // 获取地图实例
            val map = `$el`!!.map
    
            // 设置可选属性
            obj.getNumber("zIndex")?.let { markerOptions.zIndex(it.toFloat()) }
            // draggable only switches dragging on. A false or missing value leaves the option's
            // default.
            obj.getBoolean("draggable").let{if(it == true){
                markerOptions.draggable(true)
            }}
            
            // When icon is missing or does not start with http, a fixed default icon address is
            // used instead. Every marker without a usable iconBase64 therefore loads an image over
            // the network.
            var iconUrl = obj.getString("icon")
            if(iconUrl == null){
                iconUrl = "https://a.amap.com/jsapi_demos/static/demo-center/icons/poi-marker-default.png"
            }else if(!iconUrl .startsWith("http") ){
                iconUrl = "https://a.amap.com/jsapi_demos/static/demo-center/icons/poi-marker-default.png"
            }

            
            var bitmap : Bitmap? = null

            var iconBase64  = obj.getString("iconBase64")
            if(iconBase64 != null){
                 // A decodable iconBase64 takes priority over icon. If decoding fails, bitmap
                 // stays null and the URL path is used.
                 bitmap = powuts.base64ToBitmap(iconBase64)
            }
        // Each marker gets its own io task, which sets the icon and then adds and caches the
        // marker through runInMain. The tasks are independent, so markers may enter markersCache
        // in a different order from the input array. If the download decodes to null, the marker
        // keeps the SDK's default icon.
        UTSAndroid.getDispatcher("io").async({ _ ->
               if (bitmap != null) {
                      markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }else{
                    // 加载网络图标
                    val urlBitmap = powuts.downloadBitmap(iconUrl)
                    if (urlBitmap != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(urlBitmap))
                    }
                }
               if (anchor == "center") {
                   markerOptions.anchor(0.5f, 0.5f)
               }

               runInMain {
                   val marker = map.addMarker(markerOptions)
                   val markerData = Map<String, Any>()
                   markerData.set("id", id)
                   markerData.set("marker", marker)
                   markerData.set("info",  obj)
    
                   // 将标记数据添加到缓存中
                   markersCache.push(markerData)
               }
        }, null)
        }
     }


/**
    * 设置地图的缩放级别。
 */
@JSMethod(uiThread = false)
fun zoomTo(params: String){
        // zoomLevel is required and is applied instantly with moveCamera. The centre and bearing
        // stay as they are.
        val obj = JSON.parseObject(params);
        if(obj == null){
            return
        }
         val zoomLevel = obj.getNumber("zoomLevel");
         if(zoomLevel == null){
         return;
         }

    runInMain {
        `$el`!!.map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel.toFloat()))
    }


}

       /**
        * 移动地图中心点到指定的经纬度位置。
       */
    @JSMethod(uiThread = false)
    fun moveTo(params: String){
        // Both lat and lng are required. animate true pans with animateCamera; any other value
        // jumps with moveCamera. The zoom level is kept in both cases.
        val obj = JSON.parseObject(params);
        if(obj == null){
           return
        }
        var lat = obj.getNumber("lat")
        var lng = obj.getNumber("lng")
        var animate = obj.getBoolean("animate")

        if(lng == null){
           return;
        }
        if(lat == null){
           return;
        }

      val latLng = LatLng(lat.toDouble(), lng.toDouble())
      runInMain {
          if (animate == true) {
              `$el`!!.map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
          } else {
              `$el`!!.map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
          }
      }
    }

  /**
   * Reads the camera directly on the calling thread and returns lat and lng for the centre, plus
   * zoom, tilt and bearing. The values are declared as fields of an anonymous UTSJSONObject
   * subclass.
   */
  @JSMethod(uiThread = false)
    fun getCameraInfo(): UTSJSONObject { // 获取当前地图相机信息
        val aMap = `$el`!!.map
        val cameraPosition = aMap.getCameraPosition()
        val target = cameraPosition.target

        val res = object : UTSJSONObject() {
            var lat = target.latitude
            var lng = target.longitude
            var zoom = cameraPosition.zoom
            var tilt = cameraPosition.tilt
            var bearing = cameraPosition.bearing
        }
        return res
    }

    /**
    * 是否启用地图手势交互中的旋转手势。
    */
    @JSMethod(uiThread = false)
    fun enableRotateGesture(enable: Boolean) {
        // Toggles the two-finger rotate gesture; the bearing already set on the camera is not
        // changed.
        runInMain{
            `$el`!!.map.uiSettings.setRotateGesturesEnabled(enable) // 设置旋转手势是否可用
        }
        
    }

    /**
    * 是否启用地图手势交互中的倾斜手势。
    */
    @JSMethod(uiThread = false)
    fun enableTiltGesture(enable: Boolean) {
        // Toggles the tilt gesture; the current tilt stays as it is.
        runInMain{
            `$el`!!.map.uiSettings.setTiltGesturesEnabled(enable) // 设置倾斜手势是否可用
        }
        
    }

   /**
    * 是否启用地图交互中的拖动手势。
    */
   @JSMethod(uiThread = false)
    fun enableScrollGesture(enable: Boolean) {
        // Toggles drag panning only; programmatic moves such as moveTo still work.
        runInMain{
            `$el`!!.map.uiSettings.setScrollGesturesEnabled(enable) // 设置拖动手势是否可用
        }
        
    }
    /**
    * 是否启用缩放手势。
    */
    @JSMethod(uiThread = false)
    fun enableZoomGesture(enable: Boolean) {
        runInMain{
            // Toggles pinch and double-tap zoom gestures; zoomTo still works.
            `$el`!!.map.uiSettings.setZoomGesturesEnabled(enable) // 设置缩放手势是否可用
        }
        
    }
   /**
    * show 	是否显示缩放按钮。
    */
  @JSMethod(uiThread = false)
    fun showZoomBtn(show: Boolean) {
        // Shows or hides the on-screen zoom buttons, independently of the zoom gestures.
        runInMain{
            val aMap = `$el`!!.map;
           aMap.getUiSettings().setZoomControlsEnabled(show);
        }
    }


/**
    * 是否显示指南针按钮
    */
  @JSMethod(uiThread = false)
  fun showCompassBtn(show: Boolean) {
    // Shows or hides the compass control.
    runInMain{
        val map = `$el`!!.map
        // 设置是否显示指南针
        map.getUiSettings().setCompassEnabled(show)

        
    }
  }

/**
    * 设置地图是否显示定位按钮
*/
  @JSMethod(uiThread = false)
    fun showMyLocationBtn(show: Boolean) {
        // Shows or hides the locate button. Whether the location layer is on is set separately by
        // showMyLocation.
        runInMain{
           val aMap = `$el`!!.map;
           aMap.getUiSettings().setMyLocationButtonEnabled(show);

        }
       
    }

/* 
* show 	是否显示我的位置。
* updatingMapCenter 	显示位置时是否更新到地图中心。
* 显示或隐藏我的位置。
*/
@JSMethod(uiThread = false)
  fun showMyLocation(params: String){
     // show is required. true builds a fresh style with a 2000 ms location interval and enables
     // the location layer. false only disables the layer and leaves the style unchanged.
     val obj = JSON.parseObject(params) ?: return
    val show = obj.getBoolean("show")
    if(show == null){
        return
    }
    val updatingMapCenter = obj.getBoolean("updatingMapCenter")
    runInMain {
         // 获取地图实例
        val aMap = `$el`!!.map

         if(show == true){
            // 设置此项，不然会部分场景失效（关闭、绘制线路），gps信号强弱显示动画取决于此参数
            val myLocationStyle: MyLocationStyle = MyLocationStyle() //初始化定位蓝点样式类
            // updatingMapCenter true picks LOCATION_TYPE_LOCATION_ROTATE. Any other value picks
            // LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER, the variant that does not move the camera
            // to the location.
            if(updatingMapCenter == true){
                 myLocationStyle.interval(2000)
                 myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
            }else{
                 myLocationStyle.interval(2000)
                 myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
            }
            
            aMap!!.setMyLocationStyle(myLocationStyle) //设置定位蓝点的Style
            aMap!!.isMyLocationEnabled = true
         }else{
            // The previous style stays set on the map, so a later show true replaces it with a new
            // one anyway.
            aMap!!.isMyLocationEnabled = false
         }


    }
}


/**
    * 是否显示实时路况。
*/
  @JSMethod(uiThread = false)
  fun showTraffic(show: Boolean) {
    // Toggles the live traffic layer on or off.
    runInMain{
      `$el`!!.map.setTrafficEnabled(show)
    }
    
  }


    @JSMethod(uiThread = false)
    fun showHeatMap(params: String) {
        // params needs id, points and gradient. Each point is an object with lat, lng and an
        // optional intensity. Points missing either coordinate are dropped. intensity defaults to
        // 1.0, so a point with intensity 3 weighs three times as much as a default one.
        val paramsObj = JSON.parseObject(params)
        if(paramsObj == null){
           return
        }
        if(paramsObj.get("points") == null){
            return
        }
        if(paramsObj.get("gradient") == null){
            return
        }
        if(paramsObj.get("id") == null){
            return
        }
     
        val pointsArr  = paramsObj.getArray("points")!!

        val points: UTSArray<WeightedLatLng> = UTSArray()
         // 解析坐标点
        for (i in 0 until pointsArr.length.toInt()) {
            val pointObj = pointsArr[i] as UTSJSONObject
            val intensityValue = pointObj.getNumber("intensity")
            var intensity: Double= if (intensityValue != null) {
                intensityValue.toDouble() // 转换为 Double 类型
            } else {// 如果为 null，使用默认值
               1.00
            }
            if(pointObj.get("lat") != null && pointObj.get("lng") != null){
                val lat = pointObj.getNumber("lat")!!.toDouble()
                val lng =  pointObj.getNumber("lng")!!.toDouble()
                val latlng = LatLng(lat,lng)
                val weightedLatLng = WeightedLatLng(latlng,intensity)
                points.add(weightedLatLng)
            }
        }
    
        // 创建渐变色
       val gradientObj = paramsObj.getJSON("gradient")!!
     // gradient needs colors and startPoints of equal length, paired by index, so colors[i] begins
     // at startPoints[i]. A missing array or a length mismatch returns without drawing anything.
     // Each colour goes through Color.parseColor.
     if(gradientObj.get("colors") == null || gradientObj.get("startPoints") == null){
          return
     }
       val colorsArr  = gradientObj.getArray("colors")!!
       val startPointsArr =  gradientObj.getArray("startPoints")!!

       if(colorsArr.length != startPointsArr.length){
           return
       }
      val colors: UTSArray<Int> = UTSArray() // 颜色数组
      val startPoints: UTSArray<Float> = UTSArray() //渐变起始点数组
       // 解析颜色和起始点
        for (i in 0 until  colorsArr.length.toInt()) {
           val color = colorsArr[i] as String
           val startPoint = startPointsArr[i] as Number
           colors.push(Color.parseColor(color))
           startPoints.push(startPoint.toFloat())
        }
    
        val gradient = Gradient(colors.toIntArray(), startPoints.toFloatArray())
    
        // 创建热力图提供者
        val builder = HeatmapTileProvider.Builder()
            .weightedData(points)
            .gradient(gradient)
      // The provider is built on the calling thread from the weighted points and the gradient.
      // Only addTileOverlay and the bookkeeping are passed to runInMain.
      val heatMap  = builder .build()
       // 创建热力图图层选项
      val tileOverlayOptions = TileOverlayOptions().tileProvider(heatMap)
    
        
         runInMain{
         // 对地图添加热力图图层，并将图层对象按 id 保存到 heatMapLayers 中
            val tileOverlay:TileOverlay = `$el`!!.map.addTileOverlay(tileOverlayOptions);

            // Stored under its id so that removeHeatMap can find it; put replaces any earlier
            // reference for the same id.
            val id = paramsObj.getString("id")!!
            heatMapLayers.put(id,tileOverlay)
        }


    
    }

/**
    * 移除指定的热力图，未指定 id 时移除全部热力图。
    */


 @JSMethod(uiThread = false)
    fun removeHeatMap(params: String) {
        // Parsable params with an id remove just that layer, and an unknown id does nothing.
        // Params that do not parse, or that lack an id, remove every stored layer.
        val obj = JSON.parseObject(params)
        if(obj != null){
            val id = obj.getString("id")
            if(id == null){
                runInMain{
                   // forEach passes the value first, then the key, then the map itself, the same
                   // callback shape as a JavaScript Map.
                   heatMapLayers.forEach({ tileOverlay: TileOverlay, _: String, _: Map<String, TileOverlay> ->
                     tileOverlay.remove()
                   })
                }
                return
            }
            runInMain{
                val tileOverlay = heatMapLayers.get(id)
                if (tileOverlay != null) {
                    tileOverlay.remove()
                }
            }
        }else{
            runInMain{
            heatMapLayers.forEach({ tileOverlay: TileOverlay, _: String, _: Map<String, TileOverlay> ->
                tileOverlay.remove()
            })
          }
        }
    }

   /**
    * 通过传入拼合好的tile 图片地址，生成tile图层添加到地图上。
    */
    @JSMethod(uiThread = false)
    fun addTileOverlay(params: String) {
        // dir, width and id are required. width is truncated to an Int and passed with dir and the
        // application context to LocalTileProvider. The overlay, with an optional zIndex, is added
        // through runInMain and recorded by id in tileOverlayCache.
        val paramsObj = JSON.parseObject(params) ?: return
        if (paramsObj.get("dir") == null) return
        if (paramsObj.get("width") == null) return
        if (paramsObj.get("id") == null) return
    
        val dir = paramsObj.getString("dir")!!
        val width = paramsObj.getNumber("width")!!.toInt()
    
        // 根据传入的本地资源目录，构建具体的本地TileProvider类。
        val tileProvider = LocalTileProvider(dir, width, UTSAndroid.getAppContext()!!)
    
        runInMain {
            val aMap = `$el`!!.map
            // 创建 TileOverlayOption 对象添加至地图。
            val options = TileOverlayOptions()
            if (paramsObj.get("zIndex") != null) {
                val zIndex = paramsObj.getNumber("zIndex")!!
                options.zIndex(zIndex.toFloat())
            }
            options.tileProvider(tileProvider)
            val tileOverlay = aMap.addTileOverlay(options)
            val id = paramsObj.getString("id")!!
            tileOverlayCache.put(id, tileOverlay)
        }
    }

    /**
     * 删除指定的TileOverlay。
     * @param params 包含要删除的TileOverlay的id。
     */
    @JSMethod(uiThread = false)
    fun removeTileOverlay(params: String) {
        // Looks the id up in tileOverlayCache and removes that overlay from the map. An unknown id
        // does nothing.
        val paramsObj = JSON.parseObject(params) ?: return
        if (paramsObj.get("id") == null) return
        val id = paramsObj.getString("id")!!
        runInMain{
           val tile = tileOverlayCache.get(id)
           tile?.remove()
        } 
    }


  /**
    * 改变地图中心的角度：2D和3D模式共有
  */
  @JSMethod(uiThread = false)
  fun changeCameraDegree(params:String){
        // degree is required and is applied instantly through changeBearing as an absolute
        // bearing, not as an offset from the current one.
        val obj = JSON.parseObject(params)
        if(obj == null){
          return;
        }
        val degree = obj.getNumber("degree");
        if(degree == null){
          return;
        }
        runInMain {
            `$el`!!.map.moveCamera(CameraUpdateFactory.changeBearing(degree.toFloat()))
        }

  }
    /**
        * 隐藏地图上特有的Logo。
    */
    @JSMethod(uiThread = false)
    fun hideLogo() {
        // Moves the logo with a negative bottom margin of -100 rather than using a visibility
        // switch, and does so without going through runInMain.
        `$el`!!.map.uiSettings!!.setLogoBottomMargin(-100)
       
    }


 /**
  * 根据传入的屏幕的x、y，计算显示的经纬度
  */
    @JSMethod(uiThread = false)
    fun getLngLatByScreenPoint(params : String) {
        // params is a JSON array of objects with x and y screen pixels. Each object gets lat and
        // lng written into it from the map projection. The whole array is then re-serialised and
        // sent with the latLngByscreenPointRes event rather than returned. An entry missing x or y
        // returns before the event, so one bad entry means no result at all. x and y are truncated
        // to Int, so 100.7 becomes 100.
        val array = JSON.parseArray(params)
        if(array == null ){
            return
        }
        val aMap = `$el`!!.map 
        // 遍历数组中的每一项
        for(i in 0 until array.length.toInt()){
           val obj = array[i] as UTSJSONObject
           if(obj == null){
               return
           }
           if(obj.get("x") == null || obj.get("y") == null){
               return
           }
           val x = obj.getNumber("x")!!.toInt()
           val y = obj.getNumber("y")!!.toInt()
           val point =  Point(x,y)
           val latlng = aMap.getProjection().fromScreenLocation(point);

           // The results go into the same objects parsed from params, so any extra fields the
           // caller sent come back unchanged.
           obj.set("lat",latlng.latitude)
           obj.set("lng",latlng.longitude)
           
        }
        //触发事件
        val res = JSON.stringify(array)
        runInMain{
            this.`$emit`("latLngByscreenPointRes",res)
        }
    }
    
  /**
     * 根据传入的经纬度信息,计算对应的点信息
    */  
    @JSMethod(uiThread = false)
    fun getScreenPointByLngLat(params: String) {
        // params is a JSON array of objects with lat and lng. Each one gets the integer screen x
        // and y from toScreenLocation. The array is sent with the screenPointByLngLatRes event,
        // and an entry missing a coordinate returns before any event is sent.
        val array = JSON.parseArray(params) ?: return
        val aMap = `$el`!!.map
        for (i in 0 until array.length.toInt()) {
            val obj = array[i] as UTSJSONObject
            if (obj.get("lat") == null || obj.get("lng") == null) {
                return
            }
            val lat = obj.getNumber("lat")!!.toDouble()
            val lng = obj.getNumber("lng")!!.toDouble()
            val  latLng = LatLng(lat,lng)  
            val point = aMap.getProjection().toScreenLocation(latLng);
            // 设置 x 和 y 数据  
            obj.set("x", point.x)
            // x and y are pixel positions in the map view, written into the caller's own objects
            // alongside lat and lng.
            obj.set("y", point.y)
        }

        // 计算出对应屏幕点，执行事件
        val res = JSON.stringify(array)
        runInMain{
              this.`$emit`("screenPointByLngLatRes",res)
        }
        
    }


}
