package com.assaabloy.mobilekeys.api.filelogger

/** What a stopped file logging hands over (its content is made by the hidden logging setup). */
class Log4keysReport
