package uz.himoya.app.ui.parent

/**
 * File-private, so only code in this file can name these pages.
 */
private enum class ParentPage { HOME, ADD_CHILD, DETAIL, RULES }
