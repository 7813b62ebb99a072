package com.garletia.anypoint.tests.infrastructure.model;

import java.util.List;

/**
 * The shards of an API's contracts and the ETag of the whole manifest; a null ETag is never
 * matched.
 */
public class FakeShardManifest {

  private final String etag;
  private final List<FakeShard> shards;

  public FakeShardManifest(String etag, List<FakeShard> shards) {
    this.etag = etag;
    this.shards = shards;
  }

  public String getEtag() {
    return etag;
  }

  public List<FakeShard> getShards() {
    return shards;
  }
}
