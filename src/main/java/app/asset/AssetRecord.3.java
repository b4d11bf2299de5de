package app.asset;

import app.db.option.ModelCallback;
import app.asset.column.InfoField;
import app.asset.column.WorkStatus;
import app.sync2.AssetQueryTask;

public class AssetRecord {
    /**
     * Queries all assets matching the criteria and delivers them to the listener.
     *
     * @param infoField1 first field
     * @param infoField2 second field
     * @param columnText1 first field value
     * @param columnText2 second field value
     */
    public static void searchAssets(InfoField infoField1,
                                    InfoField infoField2,
                                    String columnText1,
                                    String columnText2,
                                    WorkStatus status,
                                    String intervalDate,
                                    ModelCallback listener) {

        boolean isColumn1Empty = AssetRecord.isBlank(columnText1);
        boolean isColumn2Empty = AssetRecord.isBlank(columnText2);
        boolean isToEmpty = intervalDate == null || (intervalDate.compareTo("-1") == 0);

        String filterCondition1 = null;
        String filterCondition2 = null;
        String filterCondition3 = "";
        String orderCondition1;
        String orderCondition2 = null;

        switch (infoField1) {
            case TOOL_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.TOOLNUM";
                } else {
                    orderCondition1 = " MASSET.TOOLNUM";
                    filterCondition1 = " MASSET.TOOLNUM LIKE '%' || ? || '%'";
                }
                break;

            case SUB_CATEGORY_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRTool.SUBTOOL";
                } else {
                    filterCondition1 = " TRTool.SUBTOOL LIKE '%' || ? || '%'";
                    orderCondition1 = " TRTool.SUBTOOL";
                }
                break;

            case DESCRIPTION_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.DESCR";
                } else {
                    filterCondition1 = " MASSET.DESCR LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.DESCR";
                }
                break;

            case LOCATION_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                } else {
                    filterCondition1 = " TROFFICE.NAME LIKE '%' || ? || '%'";
                    orderCondition1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                }
                break;

            case CITY_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRLOCATI.NAME";
                } else {
                    filterCondition1 = " TRLOCATI.NAME LIKE '%' || ? || '%' ";
                    orderCondition1 = " TRLOCATI.NAME";
                }
                break;

            case FLOOR_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                } else {
                    filterCondition1 = " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
                    orderCondition1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                }
                break;

            case SERIAL_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.SERIAL";
                } else {
                    filterCondition1 = " MASSET.SERIAL LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.SERIAL";
                }
                break;

            case MAKE_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.MAKE";
                } else {
                    filterCondition1 = " MASSET.MAKE LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.MAKE";
                }
                break;

            case MODEL_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.MODEL";
                } else {
                    filterCondition1 = " MASSET.MODEL LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.MODEL";
                }
                break;

            case COMMENT_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = "MASSET.COMMENTS";
                } else {
                    orderCondition1 = " MASSET.COMMENTS";
                    filterCondition1 = " MASSET.COMMENTS LIKE '%' || ? || '%'";
                }
                break;

            case JOB_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRJOB.JOB";
                } else {
                    filterCondition1 = " TRJOB.JOB LIKE '%' || ? || '%'";
                    orderCondition1 = " TRJOB.JOB";
                }
                break;

            case WORKER_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRWORKER.CalcName";
                } else {
                    filterCondition1 = " TRWORKER.CalcName LIKE '%' || ? || '%'";
                    orderCondition1 = " TRWORKER.CalcName";
                }
                break;

            case STATUS_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSETST.MSTATUS";
                } else {
                    filterCondition1 = " MASSETST.MSTATUS LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSETST.MSTATUS";
                }
                break;

            case ASSET_CODE_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.ALAT";
                } else {
                    filterCondition1 = " MASSET.ALAT LIKE ? || '%'";
                    orderCondition1 = " MASSET.ALAT";
                }
                break;

            case LONG_CODE_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.ALONG";
                } else {
                    orderCondition1 = " MASSET.ALONG";
                    filterCondition1 = " MASSET.ALONG LIKE ? || '%'";
                }
                break;

            case CATEGORY_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " TRTool.CAT";
                } else {
                    orderCondition1 = " TRTool.CAT";
                    filterCondition1 = " TRTool.CAT LIKE '%' || ? || '%'";
                }
                break;

            case CURRENT_VALUE_FIELD:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.CURRENTVALUE";
                } else {
                    orderCondition1 = " MASSET.CURRENTVALUE";
                    filterCondition1 = " MASSET.CURRENTVALUE LIKE '%' || ? || '%'";
                }
                break;

            default:
                orderCondition1 = "TRWORKER.CalcName";
                break;
        }

        if (infoField2 != null) {
            switch (infoField2) {
                case TOOL_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.TOOLNUM";
                    } else {
                        filterCondition2 = " MASSET.TOOLNUM LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.TOOLNUM";
                    }
                    break;

                case SUB_CATEGORY_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRTool.SUBTOOL";
                    } else {
                        filterCondition2 = " TRTool.SUBTOOL LIKE '%' || ? || '%'";
                        orderCondition2 = " TRTool.SUBTOOL";
                    }
                    break;

                case DESCRIPTION_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.DESCR";
                    } else {
                        filterCondition2 = " MASSET.DESCR LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.DESCR";
                    }
                    break;

                case LOCATION_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                    } else {
                        filterCondition2 = " TROFFICE.NAME LIKE '%' || ? || '%'";
                        orderCondition2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                    }
                    break;

                case CITY_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRLOCATI.NAME";
                    } else {
                        filterCondition2 = " TRLOCATI.NAME LIKE '%' || ? || '%' ";
                        orderCondition2 = " TRLOCATI.NAME";
                    }
                    break;

                case FLOOR_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                    } else {
                        filterCondition2 = " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
                        orderCondition2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                    }
                    break;

                case SERIAL_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.SERIAL";
                    } else {
                        filterCondition2 = " MASSET.SERIAL LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.SERIAL";
                    }
                    break;

                case MAKE_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.MAKE";
                    } else {
                        filterCondition2 = " MASSET.MAKE LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.MAKE";
                    }
                    break;

                case MODEL_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.MODEL";
                    } else {
                        filterCondition2 = " MASSET.MODEL LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.MODEL";
                    }
                    break;

                case COMMENT_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = "MASSET.COMMENTS";
                    } else {
                        orderCondition2 = " MASSET.COMMENTS";
                        filterCondition2 = " MASSET.COMMENTS LIKE '%' || ? || '%'";
                    }
                    break;

                case JOB_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRJOB.JOB";
                    } else {
                        filterCondition2 = " TRJOB.JOB LIKE '%' || ? || '%'";
                        orderCondition2 = " TRJOB.JOB";
                    }
                    break;

                case WORKER_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRWORKER.CalcName";
                    } else {
                        filterCondition2 = " TRWORKER.CalcName LIKE '%' || ? || '%'";
                        orderCondition2 = " TRWORKER.CalcName";
                    }
                    break;

                case STATUS_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSETST.MSTATUS";
                    } else {
                        filterCondition2 = " MASSETST.MSTATUS LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSETST.MSTATUS";
                    }
                    break;

                case ASSET_CODE_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.ALAT";
                    } else {
                        filterCondition2 = " MASSET.ALAT LIKE ? || '%'";
                        orderCondition2 = " MASSET.ALAT";
                    }
                    break;

                case LONG_CODE_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.ALONG";
                    } else {
                        orderCondition2 = " MASSET.ALONG";
                        filterCondition2 = " MASSET.ALONG LIKE ? || '%'";
                    }
                    break;

                case CATEGORY_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRTool.CAT";
                    } else {
                        orderCondition2 = " TRTool.CAT";
                        filterCondition2 = " TRTool.CAT LIKE '%' || ? || '%'";
                    }
                    break;

                case CURRENT_VALUE_FIELD:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.CURRENTVALUE";
                    } else {
                        orderCondition2 = " MASSET.CURRENTVALUE";
                        filterCondition2 = " MASSET.CURRENTVALUE LIKE '%' || ? || '%'";
                    }
                    break;

                default:
                    orderCondition2 = "TRWORKER.CalcName";
                    break;
            }
        }

        // Set only when the outstanding filter carries no interval parameter.
        Boolean haveStatusFilter = false;

        switch (status) {
            case OUTSTANDING:
                if (!intervalDate.equals("-1")){
                    filterCondition3 += " DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
                } else{
                    haveStatusFilter = true;
                    filterCondition3 += " DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
                }
                break;

            default:
                break;
        }

        String finalQuery = null;
        AssetQueryTask queryTask = new AssetQueryTask();
        queryTask.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
        queryTask.setListener(listener);

        if (infoField2 == null) {
            if (isColumn1Empty) {
                if (isToEmpty) {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";


                    if (haveStatusFilter) {
                        finalQuery += " WHERE" + filterCondition3 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(null);
                    } else {
                        finalQuery += "  ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(null);
                    }
                } else {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    finalQuery += " WHERE" + filterCondition3 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                    queryTask.setSelectionArgs(new String[]{intervalDate});
                }
            } else {
                if (isToEmpty) {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    if (haveStatusFilter) {
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{columnText1});
                    } else {
                        finalQuery += " WHERE " + filterCondition1 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{columnText1});
                    }
                } else {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                            + orderCondition1 + " COLLATE NOCASE";
                    queryTask.setSelectionArgs(new String[]{intervalDate, columnText1});
                }
            }
        }else {
            if (isColumn1Empty) {
                if (isColumn2Empty) {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            finalQuery += " WHERE" + filterCondition3 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(null);
                        } else {
                            finalQuery += "  ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(null);
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE" + filterCondition3 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{intervalDate});
                    }
                } else {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition2 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText2});
                        } else {
                            finalQuery += " WHERE " + filterCondition2 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText2});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition2 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText2});
                    }
                }
            } else {
                if (isColumn2Empty) {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1});
                        } else {
                            finalQuery += " WHERE " + filterCondition1 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText1});
                    }
                } else {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + "AND" + filterCondition2
                                    + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1, columnText2});
                        } else {
                            finalQuery += " WHERE " + filterCondition1 + "AND" + filterCondition2
                                    + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1, columnText2});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + "AND" + filterCondition2
                                + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText1, columnText2});
                    }
                }
            }
        }

        queryTask.execute(new String[]{finalQuery});

    }

}
