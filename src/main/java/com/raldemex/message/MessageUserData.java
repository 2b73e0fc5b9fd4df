package com.raldemex.message;

/**
 * Data a user of the messaging library attaches to a Message.
 */
public class MessageUserData
{
}
