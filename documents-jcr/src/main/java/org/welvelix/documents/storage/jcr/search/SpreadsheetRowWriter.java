package org.welvelix.documents.storage.jcr.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * Writes one spreadsheet row as one line, using the cells' formatted (display) values. Cells with an empty
 * value are left out, and a row without any is not written.
 */
class SpreadsheetRowWriter implements XSSFSheetXMLHandler.SheetContentsHandler {

  private final CountingWriter out;

  private final List<String>   cells = new ArrayList<>();

  SpreadsheetRowWriter(CountingWriter out) {
    this.out = out;
  }

  @Override
  public void startRow(int rowNumber) {
    // Clearing keeps cells from the previous row from carrying over.
    cells.clear();
  }

  @Override
  public void endRow(int rowNumber) {
    try {
      // The deadline is checked on every row, empty rows included.
      out.checkDeadline();

      if (cells.isEmpty()) {
        return;
      }
      out.write(String.join(" | ", cells));
      out.write('\n');
    } catch (IOException e) {
      // The handler can't throw checked exceptions; parseSpreadsheet unwraps this back to the
      // IOException.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void cell(String cellReference, String formattedValue, XSSFComment comment) {
    // Collapsing newlines keeps each row on one line. A null value gives null and is dropped.
    String value = StringUtils.normalizeSpace(formattedValue);

    if (StringUtils.isNotEmpty(value)) {
      cells.add(value);
    }
  }
}
