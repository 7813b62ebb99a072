/*
 * Wires OAuth2ObjectStoreManagerProvider by hand, doing what a runtime host would do. Reflection
 * sets its private objectStoreManager and clientsRepository fields, then connect() yields a
 * manager whose "clients" store is read. The repository lambda serves two clients from a map. It
 * throws ClientsRepositoryException with 404 for an unknown id, and with 503 for any id once the
 * static offline flag is set. Finally, client-1 is looked up again while offline.
 */
package com.garletia.anypoint.examples;

import com.garletia.anypoint.extension.oauth2.connection.OAuth2ObjectStoreManagerProvider;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.store.InMemoryObjectStoreManager;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;

/**
 * Does the runtime host's part for the OAuth2 client store: injects an object store manager and a clients
 * repository, connects, and looks clients up, then again with the platform offline.
 */
public class OAuth2ClientStoreExample {

  /**
   * This is static so the lambda can see it change. A local variable would have to be effectively
   * final.
   */
  private static boolean offline;

  public static void main(String[] args) throws Exception {
    Map<String, CoreServicesClient> platform = new HashMap<>();
    platform.put("client-1", new CoreServicesClient("client-1", "secret-1", Collections.singletonList("http://one/cb")));
    platform.put("client-2", new CoreServicesClient("client-2", "secret-2", Collections.singletonList("http://two/cb")));
    ClientsRepository repository = id -> {
      // The offline check comes first, so once offline even the known ids get 503 rather than
      // their client.
      if (offline || !platform.containsKey(id)) {
        throw new ClientsRepositoryException(offline ? 503 : 404);
      }
      return platform.get(id);
    };

    OAuth2ObjectStoreManagerProvider provider = new OAuth2ObjectStoreManagerProvider();
    // Injection must happen before connect(). getDeclaredField searches only the provider's own
    // class, so a renamed or inherited field causes NoSuchFieldException.
    inject(provider, "objectStoreManager", new InMemoryObjectStoreManager());
    inject(provider, "clientsRepository", repository);
    ObjectStore<Client> store = provider.connect().getObjectStore("clients");

    print(store, "client-1");
    print(store, "client-2");
    // client-3 is not in the map, so the repository throws with 404.
    print(store, "client-3");
    offline = true;
    System.out.println("platform now answers 503");
    // Whether this prints client-1 or an exception depends on whether the store kept the client
    // from the first lookup.
    print(store, "client-1");
  }

  private static void print(ObjectStore<Client> store, String id) throws Exception {
    try {
      Client client = store.retrieve(id);
      System.out.println(id + ": " + client.getType() + " secret=" + client.getClientSecret()
          + " redirects=" + client.getRedirectUris() + " grants=" + client.getAuthorizedGrantTypes().size());
    } catch (ObjectDoesNotExistException e) {
      System.out.println(id + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  private static void inject(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
