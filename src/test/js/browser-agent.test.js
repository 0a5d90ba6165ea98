// The page-side agent in a real DOM (jsdom), with the Android bridge recording what it is sent.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');

const agentSource = fs.readFileSync(path.join(__dirname, '../../main/assets/browser-agent.js'), 'utf8');

// The agent is injected while the page loads; what it sent by the load event is loadMessages.
async function pageWithAgent(html) {
    const dom = new JSDOM(html, {runScripts: 'outside-only', url: 'https://example.test/page.html'});
    const messages = [];
    dom.window._VRDesktopAndroidBridge = {sendMessage: (message) => messages.push(JSON.parse(message))};
    dom.window.eval(agentSource);
    await new Promise((resolve) => dom.window.addEventListener('load', resolve));
    const loadMessages = messages.splice(0);
    return {window: dom.window, document: dom.window.document, agent: dom.window._VRDesktopBrowserAgent, messages, loadMessages};
}

test('page videos are played through the native player', async () => {
    const page = await pageWithAgent('<body><video id="v" src="movie.mp4" muted loop></video></body>');
    const video = page.document.getElementById('v');
    let played = 0;
    video.addEventListener('play', () => played++);

    await video.play();
    assert.deepStrictEqual(page.messages.pop(), {type: 'VIDEO_PLAYBACK_REQUESTED', videoId: 'video-1',
        videoUrl: 'https://example.test/movie.mp4', muted: true, loop: true});
    assert.strictEqual(video.paused, true);

    page.agent.videoManager.setPlayState('video-1', true);
    assert.strictEqual(played, 1);
    assert.strictEqual(video.paused, false);
    page.agent.videoManager.setCurrentTime('video-1', 2.5);
    assert.strictEqual(video.currentTime, 2.5);
    assert.strictEqual(page.messages.length, 0, 'the native state is not sent back');

    video.pause();
    video.currentTime = 7;
    video.volume = 0.5;
    video.muted = false;
    video.remove();
    await new Promise((resolve) => setTimeout(resolve, 0));
    assert.deepStrictEqual(page.messages, [
        {type: 'VIDEO_PAUSE_REQUESTED', videoId: 'video-1'},
        {type: 'VIDEO_CURRENT_TIME_CHANGED', videoId: 'video-1', value: 7},
        {type: 'VIDEO_VOLUME_CHANGED', videoId: 'video-1', value: 0.5},
        {type: 'VIDEO_MUTE_CHANGED', videoId: 'video-1', value: false},
        {type: 'VIDEO_DESTROY_REQUESTED', videoId: 'video-1'}]);
});

test('a video added later is taken over too', async () => {
    const page = await pageWithAgent('<body></body>');
    page.document.body.innerHTML = '<div><video><source src="late.webm"></video></div>';
    await new Promise((resolve) => setTimeout(resolve, 0));
    page.document.querySelector('video').play();
    assert.strictEqual(page.messages.pop().videoUrl, 'https://example.test/late.webm');
});

test('the click test target reports ready, then the hit', async () => {
    const page = await pageWithAgent('<body></body>');
    page.agent.enableClickTest();
    assert.deepStrictEqual(page.messages, [{type: 'CLICK_TEST_TARGET_READY'}]);
    const target = page.document.body.lastElementChild;
    target.click();
    assert.deepStrictEqual(page.messages.pop(), {type: 'CLICK_TEST_TARGET_HIT'});
    assert.strictEqual(target.isConnected, false);
});

test('the cursor type is that of the element under the mouse', async () => {
    const page = await pageWithAgent('<body><a id="link" style="cursor: pointer">link</a></body>');
    assert.strictEqual(page.agent.getCursorType(), 'default');
    page.document.getElementById('link').dispatchEvent(new page.window.MouseEvent('mousemove', {bubbles: true}));
    assert.strictEqual(page.agent.getCursorType(), 'pointer');
});

test('transparency is reported once the page has loaded', async () => {
    assert.deepStrictEqual((await pageWithAgent('<body>text</body>')).loadMessages,
        [{type: 'PAGE_TRANSPARENCY_DETERMINED', value: true}]);
    assert.deepStrictEqual((await pageWithAgent('<body style="background: white">text</body>')).loadMessages,
        [{type: 'PAGE_TRANSPARENCY_DETERMINED', value: false}]);
});

test('cmd+a selects all, a second injection keeps the first agent', async () => {
    const page = await pageWithAgent('<body><p>some words</p></body>');
    const agent = page.agent;
    agent.handleKeyboardInput('cmd+a');
    assert.strictEqual(page.window.getSelection().toString(), 'some words');
    page.window.eval(agentSource);
    assert.strictEqual(page.window._VRDesktopBrowserAgent, agent);
});
