// Script side of MraidController (MRAID 1.0). The Java object is exposed as MraidController.
(function () {
  var bridge = window.MraidController;
  var listeners = {};
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };

  var mraid = window.mraid = {
    getState: function () { return bridge.getState(); },
    getPlacementType: function () { return bridge.getPlacementType(); },
    getVersion: function () { return bridge.getVersion(); },
    isViewable: function () { return bridge.isViewable(); },
    open: function (url) { bridge.open(String(url)); },
    close: function () { bridge.close(); },
    expand: function (url) { bridge.expand(url ? String(url) : null); },
    useCustomClose: function (useCustom) { bridge.useCustomClose(!!useCustom); },
    setOrientationProperties: function (properties) {
      for (var key in properties) {
        if (properties.hasOwnProperty(key)) {
          orientationProperties[key] = properties[key];
        }
      }
      bridge.setOrientationProperties(JSON.stringify(orientationProperties));
    },
    getOrientationProperties: function () {
      return { allowOrientationChange: orientationProperties.allowOrientationChange,
               forceOrientation: orientationProperties.forceOrientation };
    },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event];
      var index = list ? list.indexOf(listener) : -1;
      if (index >= 0) {
        list.splice(index, 1);
      }
    },
    // Called by MraidController: onEvent(name, args...) calls each listener of name with args.
    onEvent: function (event) {
      var args = Array.prototype.slice.call(arguments, 1);
      var list = (listeners[event] || []).slice();
      for (var i = 0; i < list.length; i++) {
        list[i].apply(mraid, args);
      }
    }
  };

  bridge.mraidJsLoaded();
  // The controller reports ready as soon as the page is handed over, before this script has run,
  // so that event went unheard: hear it now, once the ad's own scripts have added their listeners.
  if (bridge.getState() !== 'loading') {
    setTimeout(function () { mraid.onEvent('ready'); }, 0);
  }
}());
