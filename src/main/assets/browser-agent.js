/*
 * The page-side agent of the web view plug-in. WebView injects it into every page; it answers the
 * plug-in's calls and sends page events, each a JSON string with a type, through
 * window._VRDesktopAndroidBridge. Page videos are played by the native player, so the page's own
 * video controls are turned into requests to it.
 */
(function () {
    // A second injection into the same page keeps the first agent.
    if (window._VRDesktopBrowserAgent) {
        return;
    }

    function send(message) {
        window._VRDesktopAndroidBridge.sendMessage(JSON.stringify(message));
    }

    var lastMouseTarget = null;

    document.addEventListener('mousemove', function (event) {
        lastMouseTarget = event.target;
    }, true);

    function getCursorType() {
        if (!(lastMouseTarget instanceof window.Element)) {
            return 'default';
        }
        return window.getComputedStyle(lastMouseTarget).cursor || 'default';
    }

    function handleKeyboardInput(key) {
        if (key === 'cmd+a') {
            var active = document.activeElement;
            if (active && typeof active.select === 'function') {
                active.select();
            } else {
                window.getSelection().selectAllChildren(document.body);
            }
        }
    }

    // WebView clicks page point (12, 12) until this target reports the hit.
    function enableClickTest() {
        var target = document.createElement('div');
        target.style.cssText = 'position:fixed;left:0;top:0;width:24px;height:24px;z-index:2147483647;';
        target.addEventListener('click', function () {
            target.parentNode.removeChild(target);
            send({type: 'CLICK_TEST_TARGET_HIT'});
        });
        document.body.appendChild(target);
        send({type: 'CLICK_TEST_TARGET_READY'});
    }

    function paintsBackground(element) {
        var style = window.getComputedStyle(element);
        var image = style.backgroundImage;
        return (image !== '' && image !== 'none') ||
            !/^(transparent|rgba\(0, 0, 0, 0\))?$/.test(style.backgroundColor);
    }

    function reportTransparency() {
        var painted = paintsBackground(document.documentElement) ||
            (document.body !== null && paintsBackground(document.body));
        send({type: 'PAGE_TRANSPARENCY_DETERMINED', value: !painted});
    }

    var videos = {};
    var videoCount = 0;

    function videoUrl(video) {
        var source = video.querySelector('source');
        return video.src || (source !== null ? source.src : '');
    }

    // The element keeps the native player's state; setting it from the page asks the player.
    function adoptVideo(video) {
        if (video._vrVideoId) {
            return;
        }
        var id = 'video-' + (++videoCount);
        var state = {paused: true, currentTime: 0, volume: video.volume, muted: video.muted || video.hasAttribute('muted')};
        video._vrVideoId = id;
        videos[id] = {element: video, state: state};

        function define(name, type) {
            Object.defineProperty(video, name, {
                configurable: true,
                get: function () {
                    return state[name];
                },
                set: type && function (value) {
                    state[name] = value;
                    send({type: type, videoId: id, value: value});
                }
            });
        }
        define('paused');
        define('currentTime', 'VIDEO_CURRENT_TIME_CHANGED');
        define('volume', 'VIDEO_VOLUME_CHANGED');
        define('muted', 'VIDEO_MUTE_CHANGED');
        video.play = function () {
            send({type: 'VIDEO_PLAYBACK_REQUESTED', videoId: id, videoUrl: videoUrl(video), muted: state.muted, loop: video.loop});
            return Promise.resolve();
        };
        video.pause = function () {
            send({type: 'VIDEO_PAUSE_REQUESTED', videoId: id});
        };
    }

    function videosIn(node) {
        if (node.nodeName === 'VIDEO') {
            return [node];
        }
        return node.querySelectorAll ? Array.prototype.slice.call(node.querySelectorAll('video')) : [];
    }

    new window.MutationObserver(function (mutations) {
        mutations.forEach(function (mutation) {
            Array.prototype.forEach.call(mutation.addedNodes, function (node) {
                videosIn(node).forEach(adoptVideo);
            });
            Array.prototype.forEach.call(mutation.removedNodes, function (node) {
                videosIn(node).forEach(function (video) {
                    if (video._vrVideoId && !video.isConnected) {
                        delete videos[video._vrVideoId];
                        send({type: 'VIDEO_DESTROY_REQUESTED', videoId: video._vrVideoId});
                    }
                });
            });
        });
    }).observe(document, {childList: true, subtree: true});
    videosIn(document).forEach(adoptVideo);

    function updateVideo(videoId, change, eventType) {
        var video = videos[videoId];
        if (video) {
            change(video.state);
            video.element.dispatchEvent(new window.Event(eventType));
        }
    }

    var videoManager = {
        setPlayState: function (videoId, isPlaying) {
            updateVideo(videoId, function (state) {
                state.paused = !isPlaying;
            }, isPlaying ? 'play' : 'pause');
        },
        setCurrentTime: function (videoId, seconds) {
            updateVideo(videoId, function (state) {
                state.currentTime = seconds;
            }, 'timeupdate');
        },
        complete: function (videoId) {
            updateVideo(videoId, function (state) {
                state.paused = true;
            }, 'ended');
        }
    };

    if (document.readyState === 'complete') {
        reportTransparency();
    } else {
        window.addEventListener('load', reportTransparency);
    }

    window._VRDesktopBrowserAgent = {
        getCursorType: getCursorType,
        handleKeyboardInput: handleKeyboardInput,
        enableClickTest: enableClickTest,
        videoManager: videoManager
    };
})();
