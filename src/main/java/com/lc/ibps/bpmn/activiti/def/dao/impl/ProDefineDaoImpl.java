/*
 * Overwrites the stored BPMN XML of an existing Activiti deployment directly in the engine's
 * byte-array table. The text is encoded as UTF-8 and passed as a blob through the MyBatis
 * template.
 */
package com.lc.ibps.bpmn.activiti.def.dao.impl;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.bpmn.activiti.def.dao.ProDefineDao;

import javax.annotation.Resource;
import javax.sql.rowset.serial.SerialBlob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Repository
public class ProDefineDaoImpl implements ProDefineDao{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Resource
	@Lazy
	private MybatisTemplateProvider mybatisTemplateProvider;
	
	@Override
	public void writeDefXml(String deployId, String defXml){
		try {
			// A null defXml throws here and, like any SQL failure, leaves through the catch as a
			// BaseException.
			byte[] bytesXml = defXml.getBytes("UTF-8");
			String sql = "update ACT_GE_BYTEARRAY set BYTES_=#{p0} where NAME_ = #{p1} and DEPLOYMENT_ID_= #{p2} ";
			mybatisTemplateProvider.execute(sql, new Object[]{new SerialBlob(bytesXml), "bpmn20.xml", deployId});
		} catch (Exception ex) {
			throw new BaseException(ex);
		}
	}
}
