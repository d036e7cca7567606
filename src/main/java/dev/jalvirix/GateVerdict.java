package dev.jalvirix;

/** What the baseline says of a table over the gate. */
public enum GateVerdict { NEW, REGRESSED, RATCHET_OPPORTUNITY, DEGRADED, BASELINED }
