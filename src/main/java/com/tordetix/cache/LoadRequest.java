/*
 * Holds one AsyncLoader request: its kind, id, name, input or result bytes, sprite, target cache
 * and flag. It also holds the done flag that isDone reports.
 */
package com.tordetix.cache;

import com.tordetix.graphics.Sprite;

class LoadRequest
{
    public byte kind;
    public int id;
    public boolean done;
    public String name;
    public byte[] data;
    public Sprite image;
    public Object callback;
    public int intArg;
    final AsyncLoader owner;

    LoadRequest(AsyncLoader owner)
    {
        this.owner = owner;
    }
}
