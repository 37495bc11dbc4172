package common

/** A recognised group as (name, conversation id). */
typealias GroupEntry = Pair<Any?, Any?>
