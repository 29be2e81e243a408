package org.welvelix.documents.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.services.security.Identity;

/**
 * A bulk action on documents: what it is, who runs it, its status and the items it has treated.
 * It is the data of the bulk action events.
 */
@Data
@NoArgsConstructor
public class ActionData {

  private String       actionId;

  private String       actionType;

  private String       status;

  private Identity     identity;

  private String       userName;

  private int          numberOfItems;

  private List<String> treatedItemsIds = new ArrayList<>();
}
