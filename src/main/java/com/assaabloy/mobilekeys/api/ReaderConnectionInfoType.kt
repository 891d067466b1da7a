package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.apdu.StatusWord

/** What a reader connection's info event tells: nothing, or that a command ended with an error status word. */
enum class ReaderConnectionInfoType {
    INFO_NO_INFO,
    INFO_ERROR_STATUS;

    companion object {
        @JvmStatic
        fun fromStatusWord(statusWord: StatusWord): ReaderConnectionInfoType =
            if (statusWord.isSuccess) INFO_NO_INFO else INFO_ERROR_STATUS
    }
}
