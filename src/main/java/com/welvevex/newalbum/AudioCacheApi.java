package com.welvevex.newalbum;

/**
 * The type AudioCacheService implements and hands out through its ServiceBinder.
 */
public interface AudioCacheApi
{
}
