/* MRAID 2.0 bridge of the privito SDK: the ad's calls go to MRAIDView as mraid://<command>?<params>
   navigations; MRAIDView tells the ad its state, sizes and features through the fire and set calls. */
(function () {
  if (window.mraid) return;
  var mraid = window.mraid = {};
  var listeners = {};
  var state = 'loading';
  var placementType = 'inline';
  var viewable = false;
  var supports = {};
  var currentPosition = {x: 0, y: 0, width: 0, height: 0};
  var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
  var maxSize = {width: 0, height: 0};
  var screenSize = {width: 0, height: 0};
  var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
  var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

  mraid.SUPPORTED_FEATURES = {CALENDAR: 'calendar', INLINEVIDEO: 'inlineVideo', SMS: 'sms', STOREPICTURE: 'storePicture', TEL: 'tel'};

  function call(command, params) {
    var url = 'mraid://' + command, query = [];
    for (var key in params) {
      if (params.hasOwnProperty(key) && params[key] !== undefined && params[key] !== null) {
        query.push(key + '=' + encodeURIComponent(params[key]));
      }
    }
    if (query.length) url += '?' + query.join('&');
    window.location = url;
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(null, args); } catch (e) { console.log('mraid listener error: ' + e); }
    }
  }

  function copy(o) { var r = {}; for (var k in o) if (o.hasOwnProperty(k)) r[k] = o[k]; return r; }

  mraid.getVersion = function () { return '2.0'; };
  mraid.addEventListener = function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); };
  mraid.removeEventListener = function (event, listener) {
    var list = listeners[event] || [];
    for (var i = list.length - 1; i >= 0; i--) if (!listener || list[i] === listener) list.splice(i, 1);
  };
  mraid.getState = function () { return state; };
  mraid.getPlacementType = function () { return placementType; };
  mraid.isViewable = function () { return viewable; };
  mraid.supports = function (feature) { return supports[feature] === true; };
  mraid.getCurrentPosition = function () { return copy(currentPosition); };
  mraid.getDefaultPosition = function () { return copy(defaultPosition); };
  mraid.getMaxSize = function () { return copy(maxSize); };
  mraid.getScreenSize = function () { return copy(screenSize); };
  mraid.getExpandProperties = function () { return copy(expandProperties); };
  mraid.setExpandProperties = function (p) { for (var k in p) if (k !== 'isModal') expandProperties[k] = p[k]; };
  mraid.getResizeProperties = function () { return copy(resizeProperties); };
  mraid.setResizeProperties = function (p) { for (var k in p) resizeProperties[k] = p[k]; };
  mraid.getOrientationProperties = function () { return copy(orientationProperties); };
  mraid.setOrientationProperties = function (p) {
    for (var k in p) orientationProperties[k] = p[k];
    call('setOrientationProperties', orientationProperties);
  };

  mraid.open = function (url) { call('open', {url: url}); };
  mraid.close = function () { call('close'); };
  mraid.expand = function (url) { call('expand', {url: url}); };
  mraid.resize = function () { call('resize', resizeProperties); };
  mraid.useCustomClose = function (useCustomClose) {
    expandProperties.useCustomClose = useCustomClose;
    call('useCustomClose', {useCustomClose: useCustomClose});
  };
  mraid.playVideo = function (url) { call('playVideo', {url: url}); };
  mraid.storePicture = function (url) { call('storePicture', {url: url}); };
  mraid.createCalendarEvent = function (event) { call('createCalendarEvent', {eventJSON: JSON.stringify(event)}); };

  mraid.fireReadyEvent = function () { fire('ready', []); };
  mraid.fireStateChangeEvent = function (newState) {
    if (state !== newState) { state = newState; fire('stateChange', [state]); }
  };
  mraid.fireViewableChangeEvent = function (isViewable) {
    if (viewable !== isViewable) { viewable = isViewable; fire('viewableChange', [viewable]); }
  };
  mraid.fireErrorEvent = function (message, action) { fire('error', [message, action]); };
  mraid.setCurrentPosition = function (x, y, width, height) {
    var changed = currentPosition.width !== width || currentPosition.height !== height;
    currentPosition = {x: x, y: y, width: width, height: height};
    if (changed) fire('sizeChange', [width, height]);
  };
  mraid.setDefaultPosition = function (x, y, width, height) { defaultPosition = {x: x, y: y, width: width, height: height}; };
  mraid.setMaxSize = function (width, height) { maxSize = {width: width, height: height}; };
  mraid.setScreenSize = function (width, height) { screenSize = {width: width, height: height}; };
  mraid.setPlacementType = function (type) { placementType = type; };
  mraid.setSupports = function (feature, supported) { supports[feature] = supported; };
})();
