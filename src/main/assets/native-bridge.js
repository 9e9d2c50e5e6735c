// Bridge between the app's pages and the native app. The app injects it at document start and runs
// it again when a page has finished loading, so it defines itself only once per document.
// Messages go to the native side through window.osk360Native (a web message listener) as JSON
// strings {action, ...}; the native state comes back through osk360Native.onmessage.
(function () {
  'use strict';
  var port = window.osk360Native;
  if (!port) return false;
  if (window.AndroidBridge && window.AndroidBridge.port === port) return true;

  var bridge = {
    port: port,
    /** Last state sent by the app (token, permission, quickLogin, pin, appLock, documentEpoch, ...). */
    state: null,

    /** Posts one action with its fields, e.g. post('lock-set', {minutes: 5}). */
    post: function (action, fields) {
      var message = {};
      if (fields) {
        for (var key in fields) {
          if (Object.prototype.hasOwnProperty.call(fields, key)) message[key] = fields[key];
        }
      }
      message.action = action;
      port.postMessage(JSON.stringify(message));
    },

    /** Called by the app's registration script with the page's answer. */
    confirmFcmRegistration: function (ok, binding, version) {
      bridge.post('registered', {
        success: Boolean(ok),
        binding: binding && typeof binding === 'object' ? binding : null,
        version: Number(version)
      });
    },

    /** Asks the app for its state; the answer arrives as the 'osk360-native-state' event. */
    requestState: function () {
      bridge.post('state');
    }
  };

  // The app answers "state" through the reply proxy and pushes later changes by calling
  // osk360Native.onmessage({data: json}) itself; both carry the state as a JSON string.
  port.onmessage = function (event) {
    var state;
    try {
      state = typeof event.data === 'string' ? JSON.parse(event.data) : event.data;
    } catch (e) {
      return;
    }
    if (!state || typeof state !== 'object') return;
    bridge.state = state;
    window.dispatchEvent(new CustomEvent('osk360-native-state', {detail: state}));
  };

  window.AndroidBridge = bridge;
  window.dispatchEvent(new CustomEvent('osk360-native-ready'));
  bridge.requestState();
  return true;
})();
