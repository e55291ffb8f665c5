package com.milevo.mobill.api.model;

/**
 * A row of the active-search table (whether a user may have unconsumed purchases).
 */
public class ActiveSearchUnconsume {
}
