/*
 * Models one connection point of a widget: it links to at most one target anchor with a margin and
 * a gone margin, the target records it in a reverse dependents set, and a resolved position is
 * cached once known. connectWithMargins and reset keep the target link and the target's dependents
 * set in step.
 */
package layout.solver

import layout.engine.EnumIndex
import layout.engine.Variable
import layout.measure.MeasureGroup
import text.TextFormatter

class Anchor(val owner: Widget, val type: Int) {
    var solverVariable: Variable? = null
    /**
     * Anchors whose target is this one. It is null until the first one connects, and reset sets it
     * back to null once the last one leaves.
     */
    var dependents: HashSet<Anchor>? = null
    var target: Anchor? = null
    var margin = 0
    /**
     * Int.MIN_VALUE means unset, and getEffectiveMargin then uses margin even when the target is
     * gone.
     */
    var goneMargin = Int.MIN_VALUE
    /**
     * getResolvedValue returns 0 while this is false, whatever resolvedValue holds.
     * setResolvedValue sets both together.
     */
    var resolved = false
    @JvmField
    var resolvedValue = 0

    /**
     * The Boolean from connectWithMargins is dropped, so a pairing that canConnect refuses leaves
     * this anchor unchanged without notice.
     */
    fun connect(anchor: Anchor, margin: Int) {
        connectWithMargins(anchor, margin, Int.MIN_VALUE, false)
    }

    /**
     * A null anchor means disconnect: reset runs and the call still reports true. force bypasses
     * canConnect.
     */
    fun connectWithMargins(anchor: Anchor?, margin: Int, goneMargin: Int, force: Boolean): Boolean {
        if (anchor == null) {
            reset()
            return true
        }
        if (!force && !canConnect(anchor)) {
            return false
        }
        target = anchor
        if (anchor.dependents == null) {
            anchor.dependents = HashSet()
        }
        val targetDependents = target?.dependents
        if (targetDependents != null) {
            targetDependents.add(this)
        }
        this.margin = margin
        this.goneMargin = goneMargin
        return true
    }

    /**
     * Passes each dependent's owner to i_2.c along with the orientation, list and group, and does
     * nothing when there are no dependents.
     */
    fun updateDependents(orientation: Int, group: MeasureGroup, list: ArrayList<MeasureGroup>) {
        val current = dependents
        if (current != null) {
            for (anchor in current) {
                kotlin.jvm.internal.i_2.c(anchor.owner, orientation, list, group)
            }
        }
    }

    fun getResolvedValue(): Int {
        if (!resolved) {
            return 0
        }
        return resolvedValue
    }

    /**
     * Example: margin 8 with goneMargin 0 gives 0 when the target's owner has visibility 8, and 8
     * when that owner is visible. An unset goneMargin yields margin unless this anchor's own owner
     * is gone.
     */
    fun getEffectiveMargin(): Int {
        // Visibility 8 marks a gone widget.
        if (owner.visibility == 8) {
            return 0
        }
        val gone = goneMargin
        if (gone != Int.MIN_VALUE) {
            val targetAnchor = target
            if (targetAnchor != null && targetAnchor.owner.visibility == 8) {
                return gone
            }
        }
        return margin
    }

    /**
     * Indices without a mapped anchor give null. An index outside 0 to 8 throws AssertionError
     * naming the type.
     */
    fun getAnchorForType(): Anchor? {
        return when (EnumIndex.of(type)) {
            0, 5, 6, 7, 8 -> null
            1 -> owner.rightAnchor
            2 -> owner.bottomAnchor
            3 -> owner.leftAnchor
            4 -> owner.topAnchor
            else -> throw AssertionError(TextFormatter.typeName(type))
        }
    }

    /**
     * Every dependent must map to a non-null anchor through getAnchorForType, or !! throws.
     */
    fun isAnyDependentConnected(): Boolean {
        val current = dependents ?: return false
        for (anchor in current) {
            if (anchor.getAnchorForType()!!.isConnected()) {
                return true
            }
        }
        return false
    }

    fun isConnected(): Boolean {
        return target != null
    }

    /**
     * Apart from same-type pairs, the rule is chosen by the EnumIndex of this type and tested
     * against the other anchor's type value. A GuideWidget owner on the other side admits one
     * extra type. Example: own index 1 accepts type 2 or 4, and type 8 only from a GuideWidget.
     */
    fun canConnect(anchor: Anchor?): Boolean {
        if (anchor == null) {
            return false
        }
        val ownType = type
        val otherOwner = anchor.owner
        val otherType = anchor.type
        if (otherType == ownType) {
            // Type 6 anchors of the same type also need both owners to support them.
            return ownType != 6 || otherOwner.hasBaseline && owner.hasBaseline
        }
        when (EnumIndex.of(ownType)) {
            0, 7, 8 -> return false
            1, 3 -> {
                val matchesOpposite = otherType == 2 || otherType == 4
                return if (otherOwner is GuideWidget) matchesOpposite || otherType == 8 else matchesOpposite
            }
            2, 4 -> {
                val matchesOpposite = otherType == 3 || otherType == 5
                return if (otherOwner is GuideWidget) matchesOpposite || otherType == 9 else matchesOpposite
            }
            5 -> return otherType != 2 && otherType != 4
            6 -> return otherType != 6 && otherType != 8 && otherType != 9
            else -> throw AssertionError(TextFormatter.typeName(ownType))
        }
    }

    /**
     * Unregisters from the old target and nulls that target's dependents set once it is empty. It
     * then clears this anchor's own dependents and restores every field except solverVariable to
     * its starting value.
     */
    fun reset() {
        val oldTarget = target
        if (oldTarget != null) {
            val targetDependents = oldTarget.dependents
            if (targetDependents != null) {
                targetDependents.remove(this)
                if (oldTarget.dependents!!.size == 0) {
                    oldTarget.dependents = null
                }
            }
        }
        dependents = null
        target = null
        goneMargin = Int.MIN_VALUE
        margin = 0
        resolved = false
        resolvedValue = 0
    }

    fun createSolverVariable() {
        val variable = solverVariable
        if (variable == null) {
            solverVariable = Variable(1)
        } else {
            variable.reset()
        }
    }

    fun setResolvedValue(value: Int) {
        resolvedValue = value
        resolved = true
    }

    override fun toString(): String {
        return "${owner.debugName}:${TextFormatter.typeName(type)}"
    }
}
