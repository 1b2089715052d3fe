package com.lanvilia.alone

import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.sal.InteractionFactory
import com.engine.sal.SALInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.GameBackend
import java.lang.reflect.Proxy

/**
 * Starts the program (README's start command: `mvn -B test -Dtest=StartGame`): the backend
 * stand-in, MainActivity as Android launches it, the GPU's part for a few frames. It prints what
 * the game did: the script's start call and its SAL requests and answers.
 */
@RunWith(RobolectricTestRunner::class)
class StartGame {
    @Test
    fun start() {
        GameBackend.start()
        // Sees the SAL bridge's platform side as SalGameLauncher installs it, to print its traffic.
        ReflectionHelpers.setStaticField(SALInterface::class.java, "instance", object : SALInterface() {
            override fun setInteractionObj(obj: InteractionFactory?) = super.setInteractionObj(obj?.let(::printing))
        })
        try {
            val game = GameRun()
            println("Started ${game.activity.javaClass.simpleName}")
            game.surface()
            game.frames(8)
            printStartCall()
            println("Surface ${game.view.javaClass.simpleName} ${GlobalData.screenWidth}x${GlobalData.screenHeight}, " +
                "script globals: gameWidth=${game.script("gameWidth")} gameHeight=${game.script("gameHeight")} " +
                "gameLanguage=${game.script("gameLanguage")}")
        } finally {
            ReflectionHelpers.setStaticField(SALInterface::class.java, "instance", null)
            GameBackend.stop()
        }
    }

    /** SalGameLauncher logs the start call it runs under the tag SAL_LOG. */
    private fun printStartCall() {
        ShadowLog.getLogs().filter { it.tag == "SAL_LOG" }.forEach { println("Start call: ${it.msg}") }
        ShadowLog.clear()
    }

    private fun printing(target: InteractionFactory): InteractionFactory =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InteractionFactory::class.java)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(target, *(args ?: arrayOf()))
            printStartCall()
            println("SAL request: ${method.name}(${args?.filter { it !is JSCallback }?.joinToString() ?: ""})")
            val wrapped = args?.map { a ->
                if (a is JSCallback) JSCallback { println("SAL answer to ${method.name}: $it"); a.callback(it) } else a
            }?.toTypedArray() ?: arrayOf()
            method.invoke(target, *wrapped).also { if (it != null) println("SAL result of ${method.name}: $it") }
        } as InteractionFactory
}
