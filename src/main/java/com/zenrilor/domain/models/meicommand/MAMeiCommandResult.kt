package com.zenrilor.domain.models.meicommand

/**
 * Resultado procesado de un turno de la terminal.
 */
sealed class MAMeiCommandResult {

    /** Respuesta de texto del servidor. */
    data class Think(val answer: String) : MAMeiCommandResult()

    /** Crear un evento en el calendario a partir de un instante de inicio, una duración y un título. */
    data class CalendarCreate(
        val startMillis: Long,
        val startIso: String,
        val durationMin: Int,
        val title: String,
        val type: String
    ) : MAMeiCommandResult()

    /** Recordatorio en un instante dado; hasTime indica si lleva hora además de fecha. */
    data class Reminder(
        val remindAtMillis: Long,
        val remindAtIso: String,
        val text: String,
        val hasTime: Boolean
    ) : MAMeiCommandResult()

    /** Borrador de texto para el usuario. */
    data class Draft(val draft: String) : MAMeiCommandResult()

    /** Gestionar un evento existente del calendario. */
    data class CalendarManage(
        val action: String,
        val whenMillis: Long,
        val whenIsDay: Boolean,
        val titleHint: String,
        val newStartMillis: Long,
        val newStartIso: String
    ) : MAMeiCommandResult()

    /** Enseñanza aprendida. globalScope = la regla aplica a todos los proyectos. */
    data class Teach(
        val factId: String,
        val factText: String,
        val globalScope: Boolean
    ) : MAMeiCommandResult()

    /** Cambios de Mei Directa. applied = qué cambió y a qué; ignored = cambios rechazados con su motivo.
     *  enabledNow = la marca queda encendida tras el comando. capsNow = caps de la fuente aplicada.
     *  rearmed = el trabajo periódico se re-encoló al aplicar el cambio. */
    data class Direct(
        val applied: Map<String, String>,
        val ignored: List<IgnoredChange>,
        val enabledNow: Boolean,
        val capsNow: String,
        val rearmed: Boolean,
        val newRun: Boolean   // se inició una corrida nueva
    ) : MAMeiCommandResult() {
        /** Un cambio que no se aplicó, y por qué. */
        data class IgnoredChange(private val key: String, private val reason: String)
    }

    /** Lo que el servidor no pudo cumplir, con su motivo. */
    data class Unsupported(private val reason: String) : MAMeiCommandResult()

    /** Fallo técnico. */
    data class Failure(val kind: FailureKind) : MAMeiCommandResult() {
        /**
         * A failure carries only its kind, with no message or cause, so any detail a caller shows
         * must come from the kind alone. Every exhaustive "when" over FailureKind must handle all
         * three constants, so adding a constant breaks each of those expressions until it gets a
         * branch. The same holds for the sealed MAMeiCommandResult: a new subclass must be handled
         * wherever results are matched exhaustively.
         */
        enum class FailureKind { RATE_LIMITED, NETWORK, SERVER }
    }
}
