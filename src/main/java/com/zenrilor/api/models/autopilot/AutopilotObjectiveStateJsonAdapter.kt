/*
 * Converts AutopilotObjectiveState to and from JSON with Moshi in the same way as the config
 * response adapter. Nested adapters are fetched once in the constructor, fromJson gathers the four
 * keys in any order into nullable locals and builds the object at the end, and toJson writes all
 * four keys in a fixed order. The proposed_slots list is read and written element by element
 * through whatever adapter Moshi supplies for AutopilotProposedSlot.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class AutopilotObjectiveStateJsonAdapter(moshi: Moshi) : JsonAdapter<AutopilotObjectiveState>() {
  /**
   * Positions 0 to 3 must match the branches of fromJson's when; "data" at index 2, for instance,
   * fills the data local.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("state", "last_action", "data",
      "proposed_slots")

  /**
   * Serves both state and last_action.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "state")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "data")

  private val nullableListOfAutopilotProposedSlotAdapter: JsonAdapter<List<AutopilotProposedSlot>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      AutopilotProposedSlot::class.java), emptySet(), "proposedSlots")

  /**
   * 45 is the exact length of the result: the 21-character prefix, the 23-character class name and
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AutopilotObjectiveState").append(')') }

  override fun fromJson(reader: JsonReader): AutopilotObjectiveState {
    var state: String? = null
    var lastAction: String? = null
    var data: Map<String, String>? = null
    var proposedSlots: List<AutopilotProposedSlot>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again, and its later value replaces the earlier one.
      when (reader.selectName(options)) {
        0 -> state = nullableStringAdapter.fromJson(reader)
        1 -> lastAction = nullableStringAdapter.fromJson(reader)
        2 -> data = nullableMapOfStringStringAdapter.fromJson(reader)
        3 -> proposedSlots = nullableListOfAutopilotProposedSlotAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All four default to null, so the primary constructor covers absent keys as well.
    return AutopilotObjectiveState(
        state = state,
        lastAction = lastAction,
        data = data,
        proposedSlots = proposedSlots
    )
  }

  override fun toJson(writer: JsonWriter, value_: AutopilotObjectiveState?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("state")
    nullableStringAdapter.toJson(writer, value_.state)
    writer.name("last_action")
    nullableStringAdapter.toJson(writer, value_.lastAction)
    writer.name("data")
    nullableMapOfStringStringAdapter.toJson(writer, value_.data)
    writer.name("proposed_slots")
    nullableListOfAutopilotProposedSlotAdapter.toJson(writer, value_.proposedSlots)
    writer.endObject()
  }
}
