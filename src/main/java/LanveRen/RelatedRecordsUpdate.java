package LanveRen;

public class RelatedRecordsUpdate extends CrmOperation implements Operation, ResultHandler {

    private DataSource relatedRecords;

    /**
     * Sends one PUT to moduleUrl plus Module/RecordId/RelatedModule, for example
     * ".../Leads/123/Campaigns". The body comes from the aggregate, and response rows are read at
     * /json/data.
     */
    @Override
    public void execute(OperationContext param) throws OperationException {
        String moduleName = param.getParameter("Module");
        String relatedModuleName = param.getParameter("RelatedModule");
        String recordId = param.getParameter("RecordId");
        configure(param);
        this.relatedRecords = queryEngine;
        String data = buildRelatedRecordsJson();
        String url = StringUtils.format(
                        moduleUrl + "{0}/{1}/{2}",
                        new String[] {
                            moduleName,
                            recordId,
                            relatedModuleName
                        }
                        );
        ConfigBag inputParams = param.createParameters();
        // Settings are copied first, so the four request keys set next override any setting of the
        // same name.
        StringUtils.copyEntries(param.getSettings(), inputParams, false);
        inputParams.set("postdata", data);
        inputParams.set("requesttype", "PUT");
        inputParams.set("url", url);
        inputParams.set("repeatelementxpath", "/json/data");
        param.invoke(
                new RestRequest(),
                inputParams,
                this);
    }

    /**
     * Writes each related id, with an optional Member_Status, under json/data. Column index i,
     * starting at 1, maps to data[i-1]. The first pair uses the plain column names and later ones
     * use a "#i" suffix, so RelatedRecordId#2 goes to data[1]. Any failure is wrapped in
     * DataException.
     */
    private String buildRelatedRecordsJson()
                throws DataException {
        StringBuilder result = new StringBuilder();
        try {
            RecordReader rrRdr =
                RecordFetcher.query(
                    relatedRecords,
                    writer.get("RelatedRecordsAggregate"),
                    "",
                    "",
                    false,
                    true);
            JsonBuilder jData = new JsonBuilder();
            while (rrRdr.next()) {
                for(int i = 1; i < rrRdr.columns().length; i++) {
                    if(i == 1 && !StringUtils.isEmpty(rrRdr.getString(rrRdr.columnIndex("RelatedRecordId")))) {
                        jData.set(
                                "json/data[" + (i - 1) + "]/id",
                                rrRdr.getString(rrRdr.columnIndex("RelatedRecordId")),
                                JsonValueType.STRING);
                        if(!StringUtils.isEmpty(rrRdr.getString(rrRdr.columnIndex("MemberStatus")))) {
                            jData.set(
                                    "json/data[" + (i - 1) + "]/Member_Status",
                                    rrRdr.getString(rrRdr.columnIndex("MemberStatus")),
                                    JsonValueType.STRING);
                        }
                        // After the unsuffixed pair is written, i moves to 2, so the same pass
                        // also handles the "#2" columns.
                        i++;
                    }
                    String field = "#" + i;
                    if(!StringUtils.isEmpty(rrRdr.getString(rrRdr.columnIndex("RelatedRecordId" + field)))) {
                        jData.set(
                                "json/data[" + (i - 1) + "]/id",
                                rrRdr.getString(rrRdr.columnIndex("RelatedRecordId" + field)),
                                JsonValueType.STRING);
                        if(!StringUtils.isEmpty(rrRdr.getString(rrRdr.columnIndex("MemberStatus" + field)))) {
                            jData.set(
                                    "json/data[" + (i - 1) + "]/Member_Status",
                                    rrRdr.getString(rrRdr.columnIndex("MemberStatus" + field)),
                                    JsonValueType.STRING);
                        }
                    }
                }
            }
            result.append(jData.toString()).append(",");
        } catch (Exception ex) {
            throw new DataException(ex);
        }
        // Drops the comma appended above, leaving just the JSON text.
        return result.substring(0, result.length() - 1);
    }

    @Override
    public void handleResult(ConfigBag inputParams) throws OperationException {
        writer.flush();
    }

    @Override
    public String getMessage() {
        return "";
    }
}
