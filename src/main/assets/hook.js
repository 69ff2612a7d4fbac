// Evaluated in each page once it has loaded: the page's localStorage is kept by the app's gameStorage bridge.
(function () {
    var store = window.gameStorage;
    if (!store) {
        return;
    }
    Object.defineProperty(window, 'localStorage', {
        configurable: true,
        value: {
            getItem: function (key) { return store.getItem(String(key)); },
            setItem: function (key, value) { store.setItem(String(key), String(value)); },
            removeItem: function (key) { store.removeItem(String(key)); },
            clear: function () { store.clear(); },
            key: function (index) { return store.key(index); }
        }
    });
})();
