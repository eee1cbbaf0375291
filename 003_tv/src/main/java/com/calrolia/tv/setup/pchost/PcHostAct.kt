/*
 * Enumerates named host actions, from Docker and compose probes through firewall, sleep and
 * address steps.
 */
package com.calrolia.tv.setup.pchost

enum class PcHostAct { PROBE_DOCKER, PROBE_COMPOSE, PROBE_DAEMON, CHOOSE_PORT, CREATE_FOLDERS, WRITE_COMPOSE, WRITE_SCRIPTS, COMPOSE_UP, WATCH_PORT, READ_LOGS, ELEVATE_FIREWALL, CHECK_FIREWALL, READ_SLEEP, ELEVATE_SLEEP, READ_LAN_ADDRESS, }
