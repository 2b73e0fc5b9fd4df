/*
 * Table header that reports the last column as the one being resized whenever no user drag is
 * active, so table layout gives width changes to that column.
 */
package com.raldemex.swing;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LastColumnResizeTableHeader extends JTableHeader {

    public LastColumnResizeTableHeader(TableColumnModel cm) {
        super(cm);
    }

    @Override 
    public TableColumn getResizingColumn() {
        // With zero columns there is no last column, so this falls through and returns null.
        if (resizingColumn == null && getColumnModel().getColumnCount() > 0) {
            return getColumnModel().getColumn(getColumnModel().getColumnCount()-1);
        } else { 
            return resizingColumn;
        }
    }
}
