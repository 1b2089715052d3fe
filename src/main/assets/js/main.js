// The game's entry script. SalGameLauncher runs it, then calls startRun(width, height)
// (startEngine(info, a, b) in the CG flavour, whose info holds canvasWidth and canvasHeight).
var gameWidth = 0;
var gameHeight = 0;
var gameLanguage = "";

function startRun(width, height) {
    gameWidth = width;
    gameHeight = height;
    // The texts follow the device language.
    SAL_sendMessage(JSON.stringify({ type: "getLanguage" }), function (answer) {
        gameLanguage = answer.localLanguage;
        SAL_sendMessage(JSON.stringify({ type: "language", data: gameLanguage }), function () {});
    });
}

function startEngine(info, a, b) {
    startRun(info.canvasWidth, info.canvasHeight);
}
