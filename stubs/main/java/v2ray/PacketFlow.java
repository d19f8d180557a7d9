// Stand-in for the v2ray core's PacketFlow: where the core hands packets back to the tunnel.
package v2ray;

public interface PacketFlow {
    void writePacket(byte[] data);
}
