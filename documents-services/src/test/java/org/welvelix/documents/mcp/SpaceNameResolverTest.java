package org.welvelix.documents.mcp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Resolving a space name to a space among the spaces the user is a member of,
 * and only among them.
 */
public class SpaceNameResolverTest {

  private static final String USERNAME = "mary";

  private SpaceService   spaceService;

  private SpaceNameResolver resolver;

  @Before
  public void setUp() {
    spaceService = Mockito.mock(SpaceService.class);
    resolver = new SpaceNameResolver(spaceService);
  }

  @Test
  public void aNameMatchesIgnoringCaseAndWhitespace() throws Exception {
    Space legal = space("6", "Legal Team", "legal_team");
    // Only the member list is stubbed. The filtered search is left to Mockito's default answer of
    // null, so resolution reads the member spaces.
    memberOf(space("5", "Marketing", "marketing"), legal);

    Assert.assertEquals("6", resolver.resolve("Legal Team", USERNAME).getId());
    Assert.assertEquals("6", resolver.resolve("  legal team ", USERNAME).getId());
    // Surrounding blanks are trimmed, and inner runs of blanks count as one.
    Assert.assertEquals("6", resolver.resolve("LEGAL   TEAM", USERNAME).getId());
  }

  @Test
  public void thePrettyNameOrGroupIdMatchesWhenNoDisplayNameDoes() throws Exception {
    // The pretty name or the group identifier matches a space whose display
    // name differs
    Space renamed = space("6", "Legal & Compliance", "legal");
    // Legal_old shows the match is exact after normalising, not a prefix match on legal.
    Space named = space("9", "Legal_old", "legal_old");
    memberOf(renamed, named);

    Assert.assertEquals("6", resolver.resolve("legal", USERNAME).getId());
    Assert.assertEquals("6", resolver.resolve("/spaces/legal", USERNAME).getId());

    // A display name match wins over a pretty name match
    Space displayLegal = space("7", "Legal", "legal_dept");
    // Stubbing again replaces the member list, so now only spaces 6 and 7 are there.
    memberOf(renamed, displayLegal);

    Assert.assertEquals("7", resolver.resolve("legal", USERNAME).getId());
  }

  @Test
  public void anUnknownNameIsRefusedWithTheClosestSpaces() {
    // Zeta comes first in the list but isn't suggested first, so suggestions are ordered by
    // closeness to the name. Seven spaces are listed and five are suggested.
    memberOf(space("1", "Zeta",         "zeta"),
             space("2", "Legal Team",   "legal_team"),
             space("3", "Legel",        "legel"),
             space("4", "Marketing",    "marketing"),
             space("5", "Sales",        "sales"),
             space("8", "Engineering",  "engineering"),
             space("10", "Support",     "support"));

    ObjectNotFoundException e = Assert.assertThrows(ObjectNotFoundException.class,
                                                    () -> resolver.resolve("Legal", USERNAME));

    String message = e.getMessage();
    Assert.assertTrue(message, message.startsWith("No space named 'Legal' among the spaces you're a member of. "
        + "The closest are 'Legal Team' (space_id 2), 'Legel' (space_id 3)"));
    Assert.assertTrue(message, message.contains("get_my_spaces"));

    // Exactly five spaces are suggested, get_my_spaces being pointed to for
    // the others
    Assert.assertEquals(message, 5, message.split("space_id \\d+\\)").length - 1);
  }

  @Test
  public void anUnknownNameOfAUserWithoutSpacesSaysSo() {
    memberOf();

    ObjectNotFoundException e = Assert.assertThrows(ObjectNotFoundException.class, () -> resolver.resolve("Legal", USERNAME));

    Assert.assertTrue(e.getMessage(), e.getMessage().contains("you aren't a member of any space"));
  }

  @Test
  public void twoSpacesWithTheNameAreRefusedWithTheirIds() {
    // Two spaces share the display name once case and whitespace are ignored
    memberOf(space("6", "Legal", "legal"), space("9", "legal ", "legal_1"));

    // An ambiguous name is an IllegalArgumentException, unlike the ObjectNotFoundException for an
    // unknown one.
    IllegalArgumentException e = Assert.assertThrows(IllegalArgumentException.class, () -> resolver.resolve("Legal", USERNAME));

    Assert.assertTrue(e.getMessage(), e.getMessage().contains("'Legal' (space_id 6)"));
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("'legal ' (space_id 9)"));

    // The agent gets told what to do next
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("space_id of the one you mean"));
  }

  @Test
  public void aSpaceTheUserIsNotAMemberOfIsNotFound() {
    Space secret = space("6", "Legal", "legal");
    // This stub would hand back the space if the resolver looked it up by pretty name. The never()
    // check below proves it doesn't.
    Mockito.when(spaceService.getSpaceByPrettyName("legal")).thenReturn(secret);
    memberOf(space("5", "Marketing", "marketing"));

    // A space the user isn't a member of is answered like a space that
    // doesn't exist
    Assert.assertThrows(ObjectNotFoundException.class, () -> resolver.resolve("Legal", USERNAME));
    Assert.assertThrows(ObjectNotFoundException.class, () -> resolver.resolve("legal", USERNAME));

    // The space isn't looked up by its pretty name
    Mockito.verify(spaceService, Mockito.never()).getSpaceByPrettyName(ArgumentMatchers.anyString());
  }

  @Test
  public void aSpacePastTheFirstPageIsFound() throws Exception {
    // Spaces past the first page of member spaces are read too
    List<Space> spaces = new ArrayList<>();
    // With 250 spaces, space 250 is reached only if the resolver keeps loading past its first
    // page.
    for (int i = 1 ; i <= 250 ; i++) {
      spaces.add(space(String.valueOf(i), "Space " + i, "space_" + i));
    }
    memberOf(spaces.toArray(new Space[0]));

    Assert.assertEquals("250", resolver.resolve("Space 250", USERNAME).getId());
  }

  @Test
  public void aNameTheSearchFindsIsResolvedWithoutReadingEverySpace() throws Exception {
    // The name is searched for among the user's spaces
    Space legal = space("7", "Legal", "legal");
    Mockito.when(spaceService.getMemberSpacesByFilter(ArgumentMatchers.eq(USERNAME), ArgumentMatchers.any(SpaceFilter.class)))
           .thenReturn(listAccessOf(legal));
    Assert.assertEquals("7", resolver.resolve("legal", USERNAME).getId());

    // The member spaces aren't enumerated
    Mockito.verify(spaceService, Mockito.never()).getMemberSpaces(ArgumentMatchers.anyString());

    // When the search finds nothing, every member space is read
    Mockito.when(spaceService.getMemberSpacesByFilter(ArgumentMatchers.eq(USERNAME), ArgumentMatchers.any(SpaceFilter.class)))
           .thenReturn(listAccessOf());
    memberOf(legal);
    Assert.assertEquals("7", resolver.resolve("legal", USERNAME).getId());
  }

  @Test
  public void aFullSearchPageFallsBackToEverySpace() {
    // A full page of one hundred search hits may miss a space of the same
    // name, so the ambiguity below is only seen when every space is read
    List<Space> hits = new ArrayList<>();
    hits.add(space("1", "Sales", "sales"));
    // Ids 1 to 100 fill the search page exactly. The second Sales, id 101, exists only in the full
    // member list.
    for (int i = 2 ; i <= 100 ; i++) {
      hits.add(space(String.valueOf(i), "Sales team " + i, "sales_team_" + i));
    }
    Mockito.when(spaceService.getMemberSpacesByFilter(ArgumentMatchers.eq(USERNAME), ArgumentMatchers.any(SpaceFilter.class)))
                                                                                    .thenReturn(listAccessOf(hits.toArray(new Space[0])));
    List<Space> all = new ArrayList<>(hits);
    all.add(space("101", "Sales", "sales_2"));
    memberOf(all.toArray(new Space[0]));

    Assert.assertThrows(IllegalArgumentException.class, () -> resolver.resolve("Sales", USERNAME));
  }

  @Test
  public void aBlankNameIsRefused() {
    Assert.assertThrows(IllegalArgumentException.class, () -> resolver.resolve("  ", USERNAME));
    // Null counts as blank.
    Assert.assertThrows(IllegalArgumentException.class, () -> resolver.resolve(null, USERNAME));
  }

  private static Space space(String id, String displayName, String prettyName) {
    Space space = new Space();
    space.setId(id);
    space.setDisplayName(displayName);
    space.setPrettyName(prettyName);
    // The group id is /spaces/ plus the pretty name, which is what /spaces/legal matches.
    space.setGroupId("/spaces/" + prettyName);
    return space;
  }

  /**
   * Makes the user a member of the given spaces, served page by page.
   */
  private void memberOf(Space... spaces) {
    Mockito.when(spaceService.getMemberSpaces(USERNAME)).thenReturn(listAccessOf(spaces));
  }

  static ListAccess<Space> listAccessOf(Space... spaces) {
    List<Space> list = Arrays.asList(spaces);
    return new ListAccess<Space>() {
      @Override
      public Space[] load(int index, int length) {
        // The end is clamped to the size, so load(200, 100) over 250 spaces returns 50. An index
        // past the size makes subList throw.
        return list.subList(index, Math.min(list.size(), index + length)).toArray(new Space[0]);
      }

      @Override
      public int getSize() {
        return list.size();
      }
    };
  }
}
