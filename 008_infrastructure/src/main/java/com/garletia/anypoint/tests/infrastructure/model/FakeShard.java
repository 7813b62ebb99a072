/*
 * Holds one shard of client data for tests: the shard id and inlined flag are fixed at
 * construction, while the checksum and client list can be replaced later through setters.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import java.util.List;

public class FakeShard {

  private final String shardId;
  private String checksum;
  private List<FakeApiClient> clients;
  private final boolean inlined;

  public FakeShard(String shardId, String checksum, List<FakeApiClient> clients, boolean inlined) {
    this.shardId = shardId;
    this.checksum = checksum;
    this.clients = clients;
    this.inlined = inlined;
  }

  public String getShardId() {
    return shardId;
  }

  public String getChecksum() {
    return checksum;
  }

  /**
   * Returns the stored reference, not a copy, so changes made through it are seen by every holder
   * of this shard.
   */
  public List<FakeApiClient> getClients() {
    return clients;
  }

  public boolean isInlined() {
    return inlined;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public void setClients(List<FakeApiClient> clients) {
    this.clients = clients;
  }

}
