package app.ble

import app.ble.logging.LoggerFactory

/*
 * The state machine of the HCE layers (protocol, secure channel, ISO 7816-4 transport),
 * in EasyFlow's words (from, on, to, transit, whenError, start, trigger). Their states and events
 * are Kotlin enums, which cannot implement EasyFlow's StateEnum and EventEnum (their name()
 * clashes with Enum.name), so they run on this one; the BLE flows run on EasyFlow.
 */

/** A state of an HCE layer. */
interface SessionStateEnum {
    fun getLabel(): String
}

/** An event of an HCE layer. */
interface Event

/** What a state machine runs on: the current state, and the machine that started it. */
open class SessionState2 {
    var state: SessionStateEnum? = null
    private var machine: StateMachine? = null

    internal fun attach(machine: StateMachine) {
        this.machine = machine
    }

    /** Takes the transition on [event]; throws EventViolationException when there is none. */
    fun trigger(event: Event) = machine!!.trigger(event, this)
}

/** A transition on an event to a state; the transitions given to transit leave from that state. */
class SspTransition2 internal constructor(internal val event: Event, internal val target: SessionStateEnum) {
    internal var source: SessionStateEnum? = null
    internal val next = ArrayList<SspTransition2>()

    fun transit(vararg transitions: SspTransition2?): SspTransition2 = apply {
        transitions.filterNotNull().forEach { it.source = target; next.add(it) }
    }
}

object StateMachineBuilder {
    fun from(start: SessionStateEnum) = Start(start)

    fun on(event: Event) = ToHolder(event)

    class ToHolder internal constructor(private val event: Event) {
        fun to(state: SessionStateEnum) = SspTransition2(event, state)
    }

    class Start internal constructor(private val start: SessionStateEnum) {
        fun transit(vararg transitions: SspTransition2?): StateMachine {
            val all = ArrayList<SspTransition2>()
            fun collect(transition: SspTransition2) {
                all.add(transition)
                transition.next.forEach { collect(it) }
            }
            transitions.filterNotNull().forEach { it.source = start; collect(it) }
            return StateMachine(start, all)
        }
    }
}

/** Runs synchronously: trigger has moved the context to the new state when it returns. */
class StateMachine internal constructor(private val start: SessionStateEnum, private val transitions: List<SspTransition2>) {
    private var errorHandler: StateErrorHandler? = null

    fun whenError(handler: StateErrorHandler) = apply { errorHandler = handler }

    /** Puts a context that has no state yet into the start state. */
    fun start(context: SessionState2?) {
        context!!.attach(this)
        if (context.state == null) context.state = start
    }

    fun trigger(event: Event, context: SessionState2?) {
        val transition = transitions.firstOrNull { it.source == context!!.state && it.event == event }
        if (transition == null) {
            val violation = EventViolationException("Invalid event $event in state ${context!!.state}")
            errorHandler?.onViolation(violation)
            throw violation
        }
        context!!.state = transition.target
    }
}

/** Told of each event that has no transition from the current state: logs it. */
open class StateErrorHandler {
    open fun onViolation(violation: EventViolationException) {
        LoggerFactory.getLogger(StateMachine::class.java).error(violation.message ?: "Invalid event")
    }
}

class EventViolationException(message: String) : Exception(message)
