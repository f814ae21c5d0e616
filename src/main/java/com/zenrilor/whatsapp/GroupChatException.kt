package com.zenrilor.whatsapp

/**
 * Thrown when a shared LINE chat has more than two speakers: only one-to-one chats are imported.
 */
class GroupChatException : Exception("Group chats can't be imported")
