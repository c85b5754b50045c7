package app.core

/** Holds the last value a distinct flow let through. */
class ValueHolder {
    @JvmField
    var value: Any? = NULL
}

/** A flow that drops values equal to the previous one. */
class DistinctFlow

/** Marks that no value was emitted yet. */
val NULL = Any()
