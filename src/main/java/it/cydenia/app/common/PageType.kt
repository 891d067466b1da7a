package it.cydenia.app.common

/** The pages MainActivity hosts; the name is the fragment's tag. */
enum class PageType {
    REGISTER,
    SCANNER,
    LOADING,
    ERROR
}
