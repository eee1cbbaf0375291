package com.calrolia.tv.setup.pchost

/**
 * The answer to "start the server".
 *
 * [Running] carries the address the server answers on.
 *
 * [WroteOnly] means the files were written but the server was not started.
 */
sealed interface PcStartAnswer {
    data class Running(val baseUrl: String, val port: Int) : PcStartAnswer
    data class WroteOnly(val port: Int) : PcStartAnswer

    /**
     * detail defaults to null, so a failure needs only the step and its reason.
     */
    data class Failed(val act: PcHostAct, val why: String, val detail: String? = null) : PcStartAnswer
}
