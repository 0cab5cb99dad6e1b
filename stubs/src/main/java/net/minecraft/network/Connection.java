// Stand-in for Minecraft's net.minecraft.network.Connection: the link a packet came through (one process here, so no state).
package net.minecraft.network;

public class Connection {
}
