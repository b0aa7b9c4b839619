/*
 * Holds only the name and CREATE TABLE statement for the reservation-record table, with no methods
 * that read or write it.
 */
package com.valbevel.utils.database;

import com.valbevel.utils.db.table.FloorAreaTable;

public class ReserveRecordDao {

    public static final String tableName = FloorAreaTable.RESERVE_RECORD.getName();
    /**
     * reserve_id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when an
     * insert omits it. Columns marked NOT NULL without a default must be given on every insert or
     * it fails, and fee columns default to -9.
     */
    public static final String createTableSql = "CREATE TABLE " + tableName + " (" +
                                     "reserve_id INTEGER PRIMARY KEY, " +
                                     "CarNo VARCHAR(10) DEFAULT '', " +
                                     "garage_id VARCHAR(16) NOT NULL, " +
                                     "garage_name VARCHAR(40) NOT NULL, " +
                                     "floor VARCHAR(2)  NOT NULL, " +
                                     "area VARCHAR(2) NOT NULL, " +
                                     "device_id VARCHAR(16)  NOT NULL, " +
                                     "space_name VARCHAR(16) NOT NULL, " +
                                     "reserve_begin_datetime VARCHAR(20) DEFAULT '' ," +
                                     "reserve_end_datetime VARCHAR(20) DEFAULT '' ," +
                                     "reserve_cancel_datetime VARCHAR(20) DEFAULT '' ," +
                                     "reserve_Extbegin_datetime VARCHAR(20) DEFAULT '' ," +
                                     "reserve_result VARCHAR(7) NOT NULL, " +
                                     "reserve_extend VARCHAR(3) NOT NULL, " +
                                     "reserve_cancel VARCHAR(3) NOT NULL, " +
                                     "reserve_over VARCHAR(3) NOT NULL, " +
                                     "reserve_cost INTEGER DEFAULT 0, " +
                                     "reserveFeeType INTEGER DEFAULT -9, " +
                                     "reserveFee INTEGER DEFAULT -9, " +
                                     "parkingFeeType INTEGER DEFAULT -9," +
                                     "parkingFee INTEGER DEFAULT -9," +
                                     "is_timer INTEGER DEFAULT 0)";
}
