SELECT s.src AS src
FROM userScript s
WHERE s.enable = 1
AND EXISTS (SELECT 1 FROM userScriptUrl u WHERE u.scriptId = s._id AND u.kind = 1 AND ?1 LIKE u.urlReg)
AND NOT EXISTS (SELECT 1 FROM userScriptUrl u WHERE u.scriptId = s._id AND u.kind = 0 AND ?1 LIKE u.urlReg)
ORDER BY s.sort
