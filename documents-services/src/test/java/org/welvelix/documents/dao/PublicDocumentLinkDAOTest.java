/*
 * Runs the public-link DAO against an in-memory HSQLDB database that Hibernate builds from the
 * access entity, with Spring Data generating the repository from its interface. Each test starts
 * with five links, node-a through node-e, inside one open transaction. The tests check keyset
 * paging with findLinksAfter, the row counts from deleteLink, and existsById. The transaction is
 * rolled back after every test, so no test sees another's rows.
 */
package org.welvelix.documents.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.documents.entity.PublicDocumentAccessEntity;
import org.welvelix.documents.model.PublicDocumentLink;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;

class PublicDocumentLinkDAOTest {

  private EntityManagerFactory entityManagerFactory;

  private EntityManager entityManager;

  private PublicDocumentLinkDAO publicDocumentLinkDAO;

  /**
   * Generated ids of the seeded links in insertion order; index i holds the link whose node letter
   * is 'a' + i.
   */
  private List<Long> linkIds;

  @BeforeEach
  void setup() {
    // create-drop builds the schema from the entity when the factory opens and drops it when the
    // factory closes.
    entityManagerFactory =
                         new HibernatePersistenceConfiguration("documents-public-link-dao-test").managedClass(PublicDocumentAccessEntity.class)
                                                                                                .property("jakarta.persistence.jdbc.url",
                                                                                                          "jdbc:hsqldb:mem:documents-public-link-dao;shutdown=true")
                                                                                                .property("jakarta.persistence.jdbc.user",
                                                                                                          "SA")
                                                                                                .property("jakarta.persistence.jdbc.password",
                                                                                                          "")
                                                                                                .property("hibernate.hbm2ddl.auto",
                                                                                                          "create-drop")
                                                                                                .createEntityManagerFactory();
    entityManager = entityManagerFactory.createEntityManager();
    // The repository works on this EntityManager, so its reads and deletes run in the transaction
    // begun below.
    publicDocumentLinkDAO = new JpaRepositoryFactory(entityManager).getRepository(PublicDocumentLinkDAO.class);
    entityManager.getTransaction().begin();

    linkIds = new ArrayList<>();
    for (String nodeId : List.of("node-a", "node-b", "node-c", "node-d", "node-e")) {
      PublicDocumentAccessEntity link = new PublicDocumentAccessEntity();
      link.setNodeId(nodeId);
      entityManager.persist(link);
      // The id is read right after persist, when JPA assigns the generated value.
      linkIds.add(link.getId());
    }

    // flush writes the inserts, and clear empties the persistence context, so later reads hit the
    // database instead of cached entities.
    entityManager.flush();
    entityManager.clear();
  }

  @AfterEach
  void teardown() {
    entityManager.getTransaction().rollback();
    entityManager.close();
    entityManagerFactory.close();
  }

  @Test
  void findLinksAfterReadsTheLinksAboveTheKeyInAscendingOrder() {
    // Key 0 lies below every generated id here, so paging starts at the first link. Each later
    // call passes the last id of the previous page; the third page holds one link and the fourth
    // holds none.
    assertEquals(List.of(link(0), link(1)), publicDocumentLinkDAO.findLinksAfter(0L, Limit.of(2)));
    assertEquals(List.of(link(2), link(3)), publicDocumentLinkDAO.findLinksAfter(linkIds.get(1), Limit.of(2)));
    assertEquals(List.of(link(4)), publicDocumentLinkDAO.findLinksAfter(linkIds.get(3), Limit.of(2)));
    assertTrue(publicDocumentLinkDAO.findLinksAfter(linkIds.get(4), Limit.of(2)).isEmpty());
  }

  @Test
  void findLinksAfterExcludesTheKeyItself() {
    assertEquals(link(2), publicDocumentLinkDAO.findLinksAfter(linkIds.get(1), Limit.of(1)).get(0));
  }

  @Test
  void aLinkDeletedBetweenTwoPagesShiftsNoLaterLinkOutOfTheWalk() {
    List<PublicDocumentLink> firstPage = publicDocumentLinkDAO.findLinksAfter(0L, Limit.of(2));
    // Both links of the first page go away before the second page is read. An offset of 2 would
    // now skip past links 2 and 3 and return only link 4, but keying on the last seen id still
    // yields links 2 and 3.
    assertEquals(1, publicDocumentLinkDAO.deleteLink(linkIds.get(0)));
    assertEquals(1, publicDocumentLinkDAO.deleteLink(linkIds.get(1)));

    List<PublicDocumentLink> secondPage = publicDocumentLinkDAO.findLinksAfter(firstPage.get(1).id(),
                                                                               Limit.of(2));

    assertEquals(List.of(link(2), link(3)), secondPage);
  }

  @Test
  void deleteLinkDeletesOnlyThatLinkAndCountsZeroOnceItIsGone() {
    assertEquals(1, publicDocumentLinkDAO.deleteLink(linkIds.get(2)));
    assertEquals(0, publicDocumentLinkDAO.deleteLink(linkIds.get(2)));
    // A limit of 10 exceeds the four remaining rows, so this returns every link except link 2.
    assertEquals(List.of(link(0), link(1), link(3), link(4)),
                 publicDocumentLinkDAO.findLinksAfter(0L, Limit.of(10)));
  }

  @Test
  void existsByIdTellsWhetherTheLinkIsStillThere() {
    assertTrue(publicDocumentLinkDAO.existsById(linkIds.get(1)));
    assertEquals(1, publicDocumentLinkDAO.deleteLink(linkIds.get(1)));
    assertFalse(publicDocumentLinkDAO.existsById(linkIds.get(1)));
    assertTrue(publicDocumentLinkDAO.existsById(linkIds.get(2)));
  }

  private PublicDocumentLink link(int index) {
    // Builds the expected value from the seeded id and node name; for example, index 2 gives 'a' +
    // 2 = 'c', so node-c.
    return new PublicDocumentLink(linkIds.get(index), "node-" + ((char)('a' + index)));
  }
}
